/*
 * Settings screen fragment that shows the user's alert preferences from the "AutoveloxPref" store
 * as check boxes and writes each user toggle back to that store. The host activity must implement
 * ImpostazioniListener, which supplies online state, purchase refreshes, navigation and service
 * start. The host pushes the purchase tier in through aggiornaSituazioneAcquisti, which sets the
 * isPurchased flags and then redraws the boxes through updatePreferencesData. A paid category
 * shows as checked only when both its stored flag and its purchase flag are true; ticking an
 * unpaid one is undone and a purchase dialog is shown. The inibitCheck flag mutes the check
 * listener from the end of view creation until onStart, and all info buttons share one popup whose
 * title and text are swapped per button.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;

import java.util.HashMap;

/**
 * Acts as both click and check listener, so every button and box in the layout is routed to
 * onClick or onCheckedChanged and told apart by view ID.
 */
public class Impostazioni extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Numeric category IDs. Most are paired with a preference key in IDPOSTAZIONI, but LIMITE_ID
	 * and CODE_ID have no entry there, so looking them up returns null.
	 */
	public static final int LIMITE_ID = 100;
	public static final int AUTOVELOX_FISSI_ID = 1;
	public static final int AUTOVELOX_FISSI_IN_TUNNEL_ID = 12;
	public static final int TUTOR_INIZIO_ID = 2;
	public static final int TUTOR_FINE_ID = 3;
	public static final int TUTOR_ZONA_ID = 4;
	public static final int SEMAFORI_CONTROLLATI_ID = 5;
	public static final int AUTOVELOX_MOBILI_ID = 6;
	public static final int BOX_SEMIPERMANENTI_ID = 7;
	public static final int ZONE_PERICOLOSE_ID = 8;
	public static final int SORPASSOMETRI_ID = 9;
	public static final int CODE_ID = 10;
	public static final int CELERITAS_ID = 19;
	public static final int VERGILIUS_ID = 20;
	/**
	 * Banner built in onCreateView; it is null before the first view exists, which setAdsVisible
	 * and onDestroy check.
	 */
	private AdView adView;
	
	public static String TAG = "Impostazioni";
	public static int DURATA_SPLASH = 3500;

	/**
	 * Keys for two categories that share the single checkCeleritasVergilius box: a toggle writes
	 * both keys, and the box shows checked if either key is true.
	 */
	public static final String VERGILIUS = "vergilius";
	public static final String CELERITAS = "celeritas";
	
	/**
	 * The tunnel key has no box of its own; the fixed-camera box writes it with the same value as
	 * AUTOVELOX_FISSI.
	 */
	public static final String AUTOVELOX_FISSI_IN_TUNNEL = "autovelox_fissi_in_tunnel_spagna";
	public static final String AUTOVELOX_FISSI = "autovelox_fissi";
	/**
	 * All three tutor keys are written by checkTutor, but only TUTOR_INIZIO is read back to set
	 * the box.
	 */
	public static final String TUTOR_INIZIO = "tutor_inizio";
	public static final String TUTOR_FINE = "tutor_fine";	
	public static final String TUTOR_ZONA = "tutor_zona";
	public static final String SEMAFORI_CONTROLLATI = "semafori_controllati";
	public static final String AUTOVELOX_MOBILI = "autovelox_mobili";
	public static final String BOX_SEMIPERMANENTI = "box_semipermanenti";
	public static final String ZONE_PERICOLOSE = "zona_pericolosa";
	public static final String SORPASSOMETRI = "sorpassometro";
	public static final String SUONO = "suono";
	public static final String VOCE = "voce";
	public static final String BACKGROUND = "background";
	public static final String EMAIL = "email";	
	/**
	 * Social flag. updatePreferencesData forces it to false whenever the stored UDID has zero
	 * length or is missing.
	 */
	public static final String SOCIALV3="socialv3";
	public static final String UDID="UDID";
	public static final String NUMERO_APERTURE_DA_V6="numero_aperture_da_v6";
	public static final int VOTO_COMMENTO_NUMERO_APERTURE_REMINDER=10;
	public static final int VOTO_COMMENTO_NUMERO_APERTURE_REMINDER_PRIMA=2;
	public static final String VOTO_COMMENTO_INSERITO_O_NON_INTERESSATO="commentoinseritoononinteressato";
	
	public static final String ULTIMA_VERSIONE_APP = "ultima_versione_app";
	public static final String FACEBOOK_EXPIRED="facebook_expired";		
	public static final String FACEBOOK_PURCHASED="facebook_purchased";		

	public static final boolean DEFAULT_VOCE_STATE=true;
	public static final boolean DEFAULT_BACKGROUND_STATE=false;
		
	public static final String RESET_VEL = "resetvel";
	public static final String NUMERO_RIAVVI_SERVIZIO="numeroapertureservizio";
	public static final String NUMERO_RIAVVI_SERVIZIO_CON_INTENT_NULL="numeroapertureservizioconintentnullo";
	public static final String SERVIZIO_ATTIVO_IN_BACKGROUND="servizionattivo";
	public static final boolean DEFAULT_RESET_VEL = true;
	/**
	 * Name of the shared preferences file, opened in onCreateView with mode 0 (private to the
	 * app); every key above is stored in it.
	 */
	public static final String PREFERENCES = "AutoveloxPref";
	
	/**
	 * Set at the end of onCreateView and never reset in this class, so isFragmentViewCreated
	 * reports only that a view has been built at least once.
	 */
	private boolean isFragmentViewCreated = false;
	/**
	 * Last value passed to setAdsVisible; it is applied again to a banner that onCreateView
	 * creates later.
	 */
	private boolean isAdsVisible = true;
	/**
	 * True from the end of onCreateView until onStart; while it is set, onCheckedChanged returns
	 * before touching preferences.
	 */
	private boolean inibitCheck=false;
	
	/**
	 * Entitlement flags, all false until aggiornaSituazioneAcquisti sets them from the purchase
	 * tier. They control both the displayed state of the paid boxes and whether toggles on those
	 * boxes are stored.
	 */
	private boolean isPurchasedAutoveloxMobili = false;
	private boolean isPurchasedZonePericolose = false;
	private boolean isPurchasedSorpassometri = false;
	private boolean isPurchasedBoxSemipermanenti = false;
	private boolean isPurchasedVoce = false;
	private boolean isPurchasedBackground = false;
	private boolean isPurchasedNoAds = false;

	/**
	 * Maps each category ID to its preference key; for example, 12 maps to
	 * "autovelox_fissi_in_tunnel_spagna". The map is filled once when the class loads.
	 */
	public static final HashMap<Integer, String> IDPOSTAZIONI = new HashMap<Integer, String>();
	static {
	    IDPOSTAZIONI.put(AUTOVELOX_FISSI_ID, AUTOVELOX_FISSI);
	    IDPOSTAZIONI.put(AUTOVELOX_FISSI_IN_TUNNEL_ID, AUTOVELOX_FISSI_IN_TUNNEL);
	    IDPOSTAZIONI.put(TUTOR_INIZIO_ID, TUTOR_INIZIO);
	    IDPOSTAZIONI.put(TUTOR_FINE_ID, TUTOR_FINE);
	    IDPOSTAZIONI.put(TUTOR_ZONA_ID, TUTOR_ZONA);
	    IDPOSTAZIONI.put(SEMAFORI_CONTROLLATI_ID, SEMAFORI_CONTROLLATI);
	    IDPOSTAZIONI.put(AUTOVELOX_MOBILI_ID, AUTOVELOX_MOBILI);
	    IDPOSTAZIONI.put(BOX_SEMIPERMANENTI_ID, BOX_SEMIPERMANENTI);
	    IDPOSTAZIONI.put(ZONE_PERICOLOSE_ID, ZONE_PERICOLOSE);
	    IDPOSTAZIONI.put(SORPASSOMETRI_ID, SORPASSOMETRI);
	    IDPOSTAZIONI.put(CELERITAS_ID, CELERITAS);
	    IDPOSTAZIONI.put(VERGILIUS_ID, VERGILIUS);
	}
	
	/**
	 * Host activity as cast in onAttach; every call back to the host goes through this reference.
	 */
	ImpostazioniListener mImpostazioniListener; 
	/**
	 * Contract the host activity must fulfil. goTo takes Main fragment tags for the destination
	 * and the origin, and richiediAggiornamentoSituazioneAcquisti receives a force flag and the
	 * caller's TAG.
	 */
	public interface ImpostazioniListener{
		public boolean isOnline();
		public void startAutoveloxService(boolean background);
		public void activeSocialAutovelox(boolean value);
		public void goTo(int to, int from);
		public void richiediAggiornamentoSituazioneAcquisti(boolean forzatura, String where);
	}
	
	
	/**
	 * Binds the host as the listener. If the host does not implement ImpostazioniListener,
	 * attachment fails with a ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	mImpostazioniListener = (ImpostazioniListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement ImpostazioniListener");
	    }
	}
	

	/**
	 * Shows or hides the banner if it exists; INVISIBLE keeps the banner's layout space instead of
	 * collapsing it. The flag is saved in both cases, so a banner built by a later onCreateView
	 * starts in the same state.
	 */
	public void setAdsVisible(boolean visible){
		Main.logWrite(TAG,"isAdsVisible?" + visible);
		if (adView != null){
			if (visible){
				adView.setVisibility(View.VISIBLE);
			}
			else{
				adView.setVisibility(View.INVISIBLE);
			}
		}
		this.isAdsVisible = visible;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Main.logWrite(TAG, "ONCREATE");
	    
	}

	/**
	 * Builds the view: it wires every info and action button and every check box to this fragment,
	 * prepares the info popup, opens the preferences store and adds a bottom-aligned banner to
	 * boxAd. The boxes are not filled here; onResume fills them through updatePreferencesData.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
    	view = inflater.inflate(R.layout.impostazioni_inghilterra, container, false);
    	Main.logWrite(TAG, "IMPOSTAZIONI onCreateView ");

        Button button = (Button) view.findViewById(R.id.buttonHome);
        button.setOnClickListener(this);
        
		button = (Button) view.findViewById(R.id.buttonInfoAutoveloxFissi);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoTutor);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoResetVel);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoCeleritasVergilius);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoSemaforiControllati);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoSuono);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoSocial);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoBoxSemipermanenti);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoAutoveloxMobili);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoZonePericolose);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoSorpassometri);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonInfoVoce);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonBackgroundInfo);
		button.setOnClickListener(this);

		
		button = (Button) view.findViewById(R.id.buttonFacebook);
        button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.buttonPaginaAcquisti);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.buttonVotaCommenta);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.buttonAltreApp);
        button.setOnClickListener(this);
        
		// Check boxes are kept as fields because updatePreferencesData and onCheckedChanged set
		// their state later.
		ckAutoveloxFissi = (CheckBox) view.findViewById(R.id.checkAutoveloxFissi);
		ckTutor = (CheckBox) view.findViewById(R.id.checkTutor);
		ckSemaforiControllati = (CheckBox) view.findViewById(R.id.checkSemaforiControllati);
		ckSuono = (CheckBox) view.findViewById(R.id.checkSuono);
		ckSocial = (CheckBox) view.findViewById(R.id.checkSocial);
		ckVoce = (CheckBox) view.findViewById(R.id.checkVoce);
		ckBackground = (CheckBox) view.findViewById(R.id.checkBackground);
		ckBoxSemipermanenti = (CheckBox) view.findViewById(R.id.checkBoxSemipermanenti);
		ckAutoveloxMobili = (CheckBox) view.findViewById(R.id.checkAutoveloxMobili);
		ckZonePericolose = (CheckBox) view.findViewById(R.id.checkZonePericolose);
		ckSorpassometri = (CheckBox) view.findViewById(R.id.checkSorpassometri);
		
		ckVergiliusCeleritas = (CheckBox) view.findViewById(R.id.checkCeleritasVergilius);
		ckResetVel = (CheckBox) view.findViewById(R.id.checkResetVel);
        
        
		ckResetVel.setOnCheckedChangeListener(this);
		ckAutoveloxFissi.setOnCheckedChangeListener(this);
		ckTutor.setOnCheckedChangeListener(this);
		ckVergiliusCeleritas.setOnCheckedChangeListener(this);
		ckSemaforiControllati.setOnCheckedChangeListener(this);
		ckSuono.setOnCheckedChangeListener(this);
		ckVoce.setOnCheckedChangeListener(this);
		ckBackground.setOnCheckedChangeListener(this);
		ckBoxSemipermanenti.setOnCheckedChangeListener(this);
		ckAutoveloxMobili.setOnCheckedChangeListener(this);
		ckZonePericolose.setOnCheckedChangeListener(this);
		ckSorpassometri.setOnCheckedChangeListener(this);
		ckSocial.setOnCheckedChangeListener(this);

		//infoview
		View viewInfo = inflater.inflate(R.layout.infoview, null);
		infoLayout=(LinearLayout) viewInfo.findViewById(R.id.layoutInfo);
        Button closeButton=(Button)viewInfo.findViewById(R.id.buttonCloseInfo) ;
        closeButton.setOnClickListener(this);
        infoText=(TextView)viewInfo.findViewById(R.id.infoText);
        infoTextTitle=(TextView)viewInfo.findViewById(R.id.infoTextTitle);
		// A focusable, full-screen popup. Giving it a background drawable together with
		// setOutsideTouchable lets a touch outside it close the popup.
		this.pw = new PopupWindow(infoLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);			
		pw.setAnimationStyle(R.style.AnimationPopupInfo);
		pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pw.setOutsideTouchable(true);
		
		isFragmentViewCreated = true;	    
	    // prefs is assigned after the check boxes. updatePreferencesData checks only getActivity
	    // and ckSuono before reading prefs.
	    this.prefs = getActivity().getSharedPreferences(PREFERENCES,0);
	    Main.logWrite(TAG, "SHOWDIALOG:  FINE ONCREATEVIEWIMPOSTAZIONI");
    	// Mutes onCheckedChanged until onStart clears the flag.
    	inibitCheck=true;
		
        this.adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Applies any visibility requested before the banner existed.
		setAdsVisible(this.isAdsVisible);
        RelativeLayout mLayout = (RelativeLayout) view.findViewById(R.id.boxAd);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mLayout.addView(adView, params);
    	
        // The ad request is sent as soon as the view is built, even when setAdsVisible has hidden
        // the banner.
        adView.loadAd(new AdRequest());
	    return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		Main.logWrite(TAG, "ONSTART");
	    // Check-box writes take effect from here on; the purchase refresh below is requested with
	    // forzatura false.
	    inibitCheck=false;

		mImpostazioniListener.richiediAggiornamentoSituazioneAcquisti(false,TAG);

		
	}
	
	public boolean isFragmentViewCreated(){
		return this.isFragmentViewCreated;
	}
	

	/**
	 * setChecked fires onCheckedChanged only when the state changes. With inibitCheck clear, that
	 * path either calls startAutoveloxService or, without the background purchase, unchecks the
	 * box and shows the premium dialog. BACKGROUND is then stored with the requested value in
	 * every case.
	 */
	public void setBackground(boolean enabled){

		Main.logWrite(TAG,"PROBLE BACK setBackground:"+enabled+"");
		  this.ckBackground.setChecked(enabled);
		  this.prefs.edit().putBoolean(BACKGROUND, enabled).commit();
	  }
	
	  public void onPause(){
		  super.onPause();
		  Main.logWrite(TAG, "ON pause");
	  }

	  /**
	   * Releases the banner and dismisses the popup; pw is null only if no view was ever created.
	   */
	  public void onDestroy(){
		  if (adView != null){
			  this.adView.destroy();		  
		  }
		  Main.logWrite(TAG, "ON DESTROY");
		  super.onDestroy();
		  if (pw!=null)
			  pw.dismiss();
	  }



	  /**
	   * Redraws the boxes from storage each time the fragment comes back to the foreground. This
	   * runs after onStart has cleared inibitCheck, so each setChecked here that changes a box's
	   * state also reaches onCheckedChanged.
	   */
	  public void onResume(){
		  super.onResume();
		  Main.logWrite(TAG, "ON RESUME");
		  Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA ONresume IMPOSTAZIONI");
			updatePreferencesData();
	  }

	/**
	 * Every click first closes an open info popup and then dispatches on the view ID. Info buttons
	 * reopen the popup at the bottom and load a title and text string pair; navigation buttons go
	 * through the host's goTo, with this screen as the origin.
	 */
	@Override
	public void onClick(View view) {
		if (pw.isShowing()){
			pw.dismiss();
		}
		switch (view.getId()) {
		case R.id.buttonHome:{
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		
		case R.id.buttonInfoAutoveloxFissi:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_autovelox_fissi);
			infoText.setText(R.string.impostazioni_autovelox_fissi_info);
			break;
		}
		case R.id.buttonInfoTutor:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_tutor);
			infoText.setText(R.string.impostazioni_tutor_info);
			break;
		}
		case R.id.buttonInfoCeleritasVergilius:{	
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_celeritas_vergilius);
			infoText.setText(R.string.impostazioni_celeritas_vergilius_info);
			break;
		}
		case R.id.buttonInfoSemaforiControllati:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_semafori);
			infoText.setText(R.string.impostazioni_semafori_info);
			break;
		}
		case R.id.buttonInfoSuono:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_suono);
			infoText.setText(R.string.impostazioni_suono_info);
			break;
		}
		
		case R.id.buttonInfoResetVel:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_reset_velocita_tutor);
			infoText.setText(R.string.impostazioni_reset_velocita_tutor_info);
			break;
		}
		case R.id.buttonInfoSocial:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_social_autovelox);
			infoText.setText(R.string.impostazioni_social_autovelox_info);
			break;
		}
		
		case R.id.buttonInfoAutoveloxMobili:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_autovelox_mobili);
			infoText.setText(R.string.impostazioni_autovelox_mobili_info);
			break;
		}
		case R.id.buttonInfoBoxSemipermanenti:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_box_semipermanenti);
			infoText.setText(R.string.impostazioni_box_semipermanenti_info);
			break;
		}
		case R.id.buttonInfoSorpassometri:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_sorpassometri);
			infoText.setText(R.string.impostazioni_sorpassometri_info);
			break;
		}
		case R.id.buttonInfoZonePericolose:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_zone_pericolose);
			infoText.setText(R.string.impostazioni_zone_pericolose_info);
			break;
			
		}
		case R.id.buttonInfoVoce:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_voce);
			infoText.setText(R.string.impostazioni_voce_info);
			break;
		}
		case R.id.buttonBackgroundInfo:{
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0); 
			infoTextTitle.setText(R.string.impostazioni_background);
			infoText.setText(R.string.impostazioni_background_info);
			break;
		}
		case R.id.buttonFacebook:{
			Intent facebook = null;
			try{
		    // getPackageInfo throws when the Facebook app is not installed, and so does any other
		    // failure in this block; the catch then builds the web address of the page instead.
		    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			facebook = new Intent(Intent.ACTION_VIEW,Uri.parse("fb://page/100000000000000"));
			} catch (Exception e) {
			    facebook = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/pages/ExamplePage/100000000000000"));
			}
			startActivity(facebook);
			break;
		}
		case R.id.buttonVotaCommenta:{
			mImpostazioniListener.goTo(Main.FRAGMENT_TAG_VOTA_COMMENTA, Main.FRAGMENT_TAG_IMPOSTAZIONI);
			break;
		}
		case R.id.buttonPaginaAcquisti:{
			mImpostazioniListener.goTo(Main.FRAGMENT_TAG_ACQUISTI, Main.FRAGMENT_TAG_IMPOSTAZIONI);
			break;
		}
		case R.id.buttonAltreApp:{
			// The AppBrain interstitial is requested only when the host reports a connection;
			// otherwise the click does nothing.
			if (mImpostazioniListener.isOnline())
				AppBrain.getAds().showInterstitial(getActivity());
			break;
		}
		
		case R.id.buttonCloseInfo:{			
			pw.dismiss();
			break;
		}
		
	}
	}

	
	/**
	 * Copies stored preferences into the boxes and reports the social state to the host. It does
	 * nothing while the view is missing (ckSuono null) or while detached. Free categories default
	 * to true when their key is absent. Paid categories are ANDed with their purchase flag: with
	 * isPurchasedVoce false, the voice box shows unchecked even if VOCE is stored as true, and the
	 * stored value is left unchanged.
	 */
	public void updatePreferencesData(){
		Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA è STATO CHIAMATO");
		if (getActivity()!=null && ckSuono != null ){
		
		// An empty or missing UDID rewrites SOCIALV3 to false before it is read below, so social
		// cannot show as on without an identifier.
		if (prefs.getString(UDID, "").length()==0){
			prefs.edit().putBoolean(SOCIALV3, false).commit();//metto in off i social se non ho l'udid!
		}
		
		boolean bollAutoveloxFissi = prefs.getBoolean(AUTOVELOX_FISSI, true);
		boolean bollTutor = prefs.getBoolean(TUTOR_INIZIO, true);
		boolean bollSemaforiControllati = prefs.getBoolean(SEMAFORI_CONTROLLATI, true);
		boolean bollCeleritas = prefs.getBoolean(CELERITAS, true);
		boolean bollVergilius = prefs.getBoolean(VERGILIUS, true);
		boolean bollSuono = prefs.getBoolean(SUONO, true);
		boolean bollResetVel = prefs.getBoolean(RESET_VEL, true);
		boolean bollSocial = prefs.getBoolean(SOCIALV3, false);
		Main.logWrite(TAG, "In update preferences data il sociale è:"+bollSocial);
		
		boolean bollBoxSemipermanenti = prefs.getBoolean(BOX_SEMIPERMANENTI, true) && this.isPurchasedBoxSemipermanenti;
		boolean bollAutoveloxMobili = prefs.getBoolean(AUTOVELOX_MOBILI, true) && this.isPurchasedAutoveloxMobili;
		boolean bollZonePericolose = prefs.getBoolean(ZONE_PERICOLOSE, true) && this.isPurchasedZonePericolose;
		boolean bollSorpassometri = prefs.getBoolean(SORPASSOMETRI, true) && this.isPurchasedSorpassometri;
		boolean bollVoce = prefs.getBoolean(VOCE, true) && this.isPurchasedVoce;

		ckSuono.setChecked(bollSuono);
		ckSemaforiControllati.setChecked(bollSemaforiControllati);
		ckTutor.setChecked(bollTutor);
		ckAutoveloxFissi.setChecked(bollAutoveloxFissi);
		
		// One box covers both keys and is checked if either key is true; for example, CELERITAS
		// false and VERGILIUS true shows as checked.
		ckVergiliusCeleritas.setChecked(bollVergilius || bollCeleritas);
		ckResetVel.setChecked(bollResetVel);
		
		ckBoxSemipermanenti.setChecked(bollBoxSemipermanenti);
		ckAutoveloxMobili.setChecked(bollAutoveloxMobili);
		ckZonePericolose.setChecked(bollZonePericolose);
		ckSorpassometri.setChecked(bollSorpassometri);
		ckVoce.setChecked(bollVoce);
		ckSocial.setChecked(bollSocial);

		
		// Runs on every refresh, not only when the value changes, so the host always receives the
		// current social flag.
		mImpostazioniListener.activeSocialAutovelox(bollSocial);
	}
	}
	/**
	 * Sets the entitlement flags from the purchase tier, testing premium, then facebook, then
	 * basic; the first true argument wins. For example, basic true and facebook true selects the
	 * facebook branch, which grants all paid layers and background but not no-ads. Basic grants
	 * only the paid layers, and all three false clears every flag. The boxes are then redrawn so
	 * the paid ones match the new entitlements.
	 */
	public void aggiornaSituazioneAcquisti(boolean basic, boolean premium,boolean facebook){
		if (premium){
			Main.logWrite(TAG,"ABBONAMENTO premium ACQUISTATO");
			isPurchasedAutoveloxMobili = true;
			isPurchasedZonePericolose = true;
			isPurchasedSorpassometri = true;
			isPurchasedBoxSemipermanenti = true;
			isPurchasedVoce = true;
			isPurchasedBackground = true;
			isPurchasedNoAds = true;
		}
		else if (facebook){
			Main.logWrite(TAG,"Facebook ACQUISTATO");
			isPurchasedAutoveloxMobili = true;
			isPurchasedZonePericolose = true;
			isPurchasedSorpassometri = true;
			isPurchasedBoxSemipermanenti = true;
			isPurchasedVoce = true;
			isPurchasedBackground = true;
			isPurchasedNoAds = false;
		}
		else if (basic){
			Main.logWrite(TAG,"ABBONAMENTO basic ACQUISTATO");
			isPurchasedAutoveloxMobili = true;
			isPurchasedZonePericolose = true;
			isPurchasedSorpassometri = true;
			isPurchasedBoxSemipermanenti = true;
			isPurchasedVoce = true;
			isPurchasedBackground = false;
			isPurchasedNoAds = false;
		}
		
		else{
			isPurchasedAutoveloxMobili = false;
			isPurchasedZonePericolose = false;
			isPurchasedSorpassometri = false;
			isPurchasedBoxSemipermanenti = false;
			isPurchasedVoce = false;
			isPurchasedBackground = false;
			isPurchasedNoAds = false;
		}
		Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA DA AGGIORNAACQUISTI IMPOSTAZIONI");
		updatePreferencesData();
		
	}
	
	//metodo del checklistener
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
		// Stores a toggle by box ID, or undoes it, and returns at once while inibitCheck is set.
		// Grouped boxes write several keys with the same value. Paid boxes store the value only
		// when purchased; otherwise the box is reset to unchecked and the host shows the
		// basic-tier dialog, or the premium-tier dialog for background.
		if (this.inibitCheck ){
			Main.logWrite(TAG, "SHOWDIALOG: non setto è dismiss!!!");
			return;
		}
		// One editor serves the whole call, and each put is committed straight away.
		SharedPreferences.Editor prefsEditor = this.prefs.edit();
		switch (compoundButton.getId()) {
		case R.id.checkAutoveloxFissi:{ 
    		prefsEditor.putBoolean(AUTOVELOX_FISSI, value).commit();
    		prefsEditor.putBoolean(AUTOVELOX_FISSI_IN_TUNNEL, value).commit();
			break;
		}
		case R.id.checkTutor:{ 
			prefsEditor.putBoolean(TUTOR_INIZIO, value).commit();
			prefsEditor.putBoolean(TUTOR_FINE, value).commit();
			prefsEditor.putBoolean(TUTOR_ZONA, value).commit();				
			break;
		}
		case R.id.checkCeleritasVergilius:{ 
			prefsEditor.putBoolean(CELERITAS, value).commit();			
			prefsEditor.putBoolean(VERGILIUS, value).commit();
			break;
		}
		case R.id.checkSemaforiControllati:{
			prefsEditor.putBoolean(SEMAFORI_CONTROLLATI, value).commit();
			break;
		}
		case R.id.checkSuono:{  
    		prefsEditor.putBoolean(SUONO, value).commit();
    		break;
    	}
		
		case R.id.checkResetVel:{
			prefsEditor.putBoolean(RESET_VEL, value).commit();
			break;
		}
		
	   case R.id.checkSocial:{
		   Main.logWrite(TAG, "sono qui");
		   // Only switching social off is stored here. Switching it on never writes SOCIALV3: the
		   // box is unchecked again and the registration screen opens.
		   if (prefs.getBoolean(SOCIALV3, false)){
			   if (value==false){
				   Main.logWrite(TAG, "sto disattivando il social");
				   prefsEditor.putBoolean(SOCIALV3, false).commit();
				   ckSocial.setChecked(false);	     				    		
				   mImpostazioniListener.activeSocialAutovelox(false);
				   
			   }
		   }
		   else{
			   ckSocial.setChecked(false);
			   mImpostazioniListener.goTo(Main.FRAGMENT_TAG_REGISTRAZIONE, Main.FRAGMENT_TAG_IMPOSTAZIONI);
		   }
		   break;
	   }
		case R.id.checkAutoveloxMobili:{
			// Without the purchase, the box is reset to unchecked; that setChecked call re-enters
			// this method with the value false.
			if (this.isPurchasedAutoveloxMobili)  
				prefsEditor.putBoolean(AUTOVELOX_MOBILI, value).commit();
			else{
				Main.logWrite(TAG, "SHOWDIALOG: chiamo check MOBILI");
				ckAutoveloxMobili.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_BASIC);
			}
			break;
		}
		case R.id.checkBoxSemipermanenti:{
			if (this.isPurchasedBoxSemipermanenti)
				prefsEditor.putBoolean(BOX_SEMIPERMANENTI, value).commit();
			else{
				Main.logWrite(TAG, "SHOWDIALOG: chiamo check BOX");
				ckBoxSemipermanenti.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_BASIC);
			}
			break;
		}
		case R.id.checkSorpassometri:{
			if (this.isPurchasedSorpassometri)
				prefsEditor.putBoolean(SORPASSOMETRI, value).commit();
			else{
				Main.logWrite(TAG, "SHOWDIALOG: chiamo check SORPA");
				ckSorpassometri.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_BASIC);
			}
			break;
		}
		case R.id.checkZonePericolose:{
			if (this.isPurchasedZonePericolose)
				prefsEditor.putBoolean(ZONE_PERICOLOSE, value).commit();
			else{
				Main.logWrite(TAG, "SHOWDIALOG: chiamo check ZONE PERI");
				ckZonePericolose.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_BASIC);
			}
			break;
		}
		
		case R.id.checkVoce:{
			Main.logWrite(TAG, "CHECK VOCE");
			if (this.isPurchasedVoce){
				prefsEditor.putBoolean(VOCE, value).commit();
			}
			else{
				Main.logWrite(TAG, "SHOWDIALOG: chiamo check VOCE");
				ckVoce.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_BASIC);
			}
			break; 
		}

		case R.id.checkBackground:{
			Main.logWrite(TAG, "PROBLE BACK oncheckedchanged valore"+value+"");
			// The value goes to the host as the service's background flag. No key is written here;
			// setBackground is where BACKGROUND is stored.
			if (this.isPurchasedBackground)
				 mImpostazioniListener.startAutoveloxService(value);
			else{
				this.ckBackground.setChecked(false);
				getActivity().showDialog(Main.DIALOG_NOT_PURCHASED_ITEM_PREMIUM);
			}
			break;
		} 
		
	   
	   default : {		      	
		      break;
		   }

		} 
		
	}		

		  
			
	  /**
	   * View references filled in onCreateView and null until then; updatePreferencesData tests
	   * this through ckSuono.
	   */
	  CheckBox ckAutoveloxFissi;
	  CheckBox ckTutor;
	  CheckBox ckVergiliusCeleritas;
	  CheckBox ckSemaforiControllati;
	  CheckBox ckSuono;
	  CheckBox ckSocial;
	  CheckBox ckResetVel;
	  CheckBox ckVoce;
	  CheckBox ckBackground;

	  CheckBox ckAutoveloxMobili;
	  CheckBox ckBoxSemipermanenti;
	  CheckBox ckZonePericolose;
	  CheckBox ckSorpassometri;
	  /**
	   * Handle on the AutoveloxPref store, assigned in onCreateView.
	   */
	  SharedPreferences prefs;
	  View view;

      /**
       * Info popup built once per view; onClick only swaps its title and text.
       */
      PopupWindow pw;
      LinearLayout infoLayout;
      TextView infoText;
      TextView infoTextTitle;
}
