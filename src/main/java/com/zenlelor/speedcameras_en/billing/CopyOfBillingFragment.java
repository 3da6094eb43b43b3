/*
 * Runs an in-app purchase screen for a plus pack, a premium pack and a social-network trial, and
 * keeps it in step with the billing service. onCreate builds the preferences, a Handler, the
 * purchase observer and the billing service. onCreateView inflates the buttons and the info popup,
 * then asks whether "inapp" and "subs" billing are supported. The answers return through
 * MyPurchaseObserver, which may start a restore and refreshes the layout. Purchases and restores
 * are passed on to the host activity through BillingListener, which later pushes the state back
 * via aggiornaSituazioneAcquisti.
 */
package com.zenlelor.speedcameras_en.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;

public class CopyOfBillingFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Preference key set to true only by onRestoreTransactionsResponse on RESULT_OK; while it is
	 * true, onBillingSupported skips the automatic restore.
	 */
	private static final String PURCHASE_INITIALIZED = "purinitialized";

	public static final String PURCHASE_DATA_PRESENT = "purdatapresent";

	Button buttonPurchasePlus;
	Button buttonPurchasePremium;
	Button buttonPurchaseFacebook;
    private MyPurchaseObserver mPurchaseObserver;
	/**
	 * Created in onCreate, then used by onCreateView, onClick and the observer, and unbound in
	 * onDestroy.
	 */
	private BService mBillingService;
	/**
	 * Written by the observer for the "inapp" answer; aggiornaLayoutAcquisti uses it to choose
	 * between the purchase layout and the outdated-store message.
	 */
	private boolean isBillingSupported = false;
	private boolean isBillingSubscriptionSupported = false;
	private boolean isPlusPackPurchased = false;
	private boolean isPremiumPackPurchased = false;
	public static final String TAG = "BillingFragment";
	LinearLayout infoLayout;
	PopupWindow pw;
	TextView infoText, infoTextTitle;
	View view;
	TextView textGiorniRimastiFacebook, textBillingNoUltimaVersion, textBillingGooglePlayNonAggiornato;
	LinearLayout layoutSubscriptions;
	SharedPreferences prefs;
	/**
	 * The host activity, cast in onAttach, so it is set before onCreate and every later callback
	 * that uses it.
	 */
	BillingListener mBillingListener;
	/**
	 * Becomes true at the end of onCreateView; aggiornaSituazioneAcquisti and
	 * aggiornaLayoutAcquisti use views that are only assigned there.
	 */
	private boolean isFragmentViewCreated = false;
	private boolean isFacebookPurchased = false;
	
	private Handler mHandler;
	
   /**
    * Implemented by the host activity. After a purchase or restore the fragment calls
    * richiediAggiornamentoSituazioneAcquisti with force true and no class name; from onStart it
    * passes false and "BillingFragment".
    */
   public interface BillingListener{
	   public void richiediAggiornamentoSituazioneAcquisti(boolean force, String classname);
	   public void chiamaFacebook();
	   public boolean isOnline();
	   public void stampaOrdini();
   }
   

	/**
	 * Receives billing service callbacks through the Handler built in onCreate, and writes the
	 * fragment's support flags.
	 */
	private class MyPurchaseObserver extends PurchaseObserver {
		public MyPurchaseObserver(Handler handler) {
			super(getActivity(), handler);
		}

		
		@Override
		public void onBillingSupported(boolean supported, String type) {
			BillingConsts.logWrite("BillingFragment", type + " supported: " + supported);
			// A null type counts as "inapp". Any type other than "inapp" or "subs" falls to the
			// last branch and shows the subscriptions-not-supported dialog.
			if (type == null || type.equals("inapp")) {
				isBillingSupported = supported;
				if (supported) {
		        	//il boolean initialized permette di sapere se ho già caricato i tempi di billing da google play (restoreTransactions()) e non ricaricarlo ogni volta. Viene modificato solo dopo la callback di restoreTransactions
		        	boolean initialized = prefs.getBoolean(PURCHASE_INITIALIZED, false);
		        	Main.logWrite("BillingFragment", "initialized vale"+ prefs.getBoolean(PURCHASE_INITIALIZED, false));
		        	if(!initialized){

		        		Main.logWrite("BillingFragment", "Inizio RestoreTransactions request");
		        		// Runs only when in-app billing is supported and no restore has yet
		        		// succeeded. A failed restore leaves the flag false, so the next "inapp"
		        		// answer tries again.
		        		mBillingService.restoreTransactions();
		        	}
				} else {
					getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			
			} else if (type.equals("subs")) {
				Main.logWrite("BillingFragment", "PROBLE BILLING SUPPORTED alla risposta "+supported);

				isBillingSubscriptionSupported = supported;
			} else {
				getActivity().showDialog(Main.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
			}
			
			// Runs after each answer, including "subs", so the layout follows whatever
			// isBillingSupported holds at that moment.
			aggiornaLayoutAcquisti();
		}

		@Override
		public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			BillingConsts.logWrite("BillingFragment", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            // Only PURCHASED triggers a refresh; every other state is logged and ignored here.
            if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
            	//Ho acquistato l'item quindi aggiorno la situazione degli acquisti e rendo l'interfaccia utente coerente con la situazione acquisti
            	mBillingListener.richiediAggiornamentoSituazioneAcquisti(true, null);
            }
		}


		@Override
		public void onRequestPurchaseResponse(BService.RequestPurchase request,
				BillingConsts.ResponseCode responseCode) {
			BillingConsts.logWrite("BillingFragment", request.mProductId + ": " + responseCode);
			// Every response code is only logged; the visible state changes through
			// onPurchaseStateChange and the listener.
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				BillingConsts.logWrite("BillingFragment", "purchase was successfully sent to server");
			} else if (responseCode == BillingConsts.ResponseCode.RESULT_USER_CANCELED) {
				BillingConsts.logWrite("BillingFragment", "user canceled purchase");
				
			} else {
				BillingConsts.logWrite("BillingFragment", "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BService.RestoreTransactions request,
				BillingConsts.ResponseCode responseCode) {
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				BillingConsts.logWrite("BillingFragment", "fine RestoreTransactions request");
				
				//il listener aggiornerà l'interfaccia e farà la callback al servizio billing che controllerà la situazione database
				mBillingListener.richiediAggiornamentoSituazioneAcquisti(true, null);
				//Salvo nel pref che l'inizializzazione dei prodotti è già stata eseguita, in modo che non devo più eseguire il restorerequestto da google play ogni volta che riavvio l'app
				prefs.edit().putBoolean(PURCHASE_INITIALIZED, true).commit();

				Toast.makeText(getActivity(), R.string.billing_toast_situazione_acquisti_aggiornata, Toast.LENGTH_LONG).show();
				Main.logWrite("BillingFragment", "initialized vale"+ prefs.getBoolean(PURCHASE_INITIALIZED, false));

			} else {
				BillingConsts.logWrite("BillingFragment", "RestoreTransactions error: " + responseCode);
			}
		}
	}
	public boolean isFragmentViewCreated(){
		return isFragmentViewCreated;
	}
	//serve ad aggiornare il layout della limitazione app da usare entrambi i casi
	public void verificaUltimaVersioneApp(){
		
		//guardiamo se l'app è all'ultima versione 
		try {
			// Compares a stored version code, 0 when absent, with the installed one. With a stored
			// 12 and installed 10, the warning is shown and the purchase layout is hidden. With
			// the default 0 nothing changes, and this method never makes the layout visible again.
			if(prefs.getInt("ultima_versione_app", 0)>getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode){
				textBillingNoUltimaVersion.setVisibility(View.VISIBLE);
				layoutSubscriptions.setVisibility(View.GONE);
				textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		

	}
	
	/**
	 * In the supported branch the layout is shown first, and then the version check may hide it
	 * again.
	 */
	private void aggiornaLayoutAcquisti(){
		if(!isBillingSupported){

			layoutSubscriptions.setVisibility(View.GONE);
			textBillingGooglePlayNonAggiornato.setVisibility(View.VISIBLE);		

		}
		else{
			layoutSubscriptions.setVisibility(View.VISIBLE);
			textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);		
			verificaUltimaVersioneApp();
		}
	}

	/**
	 * The plus and premium flags each hide their own button when true. The trial seconds pick a
	 * state: zero or more means the trial is running, PRODOTTO_NON_ACQUISTATO means the trial is
	 * not taken, and any other value means it has ended.
	 */
	public void aggiornaSituazioneAcquisti(boolean plus, boolean premium,boolean facebook, long secondiProvaRestantiFacebook) {
		//rilevo stato ciclo vita per evitare problema di iniviare messaggi a fragment non esistente
		Main.logWrite("BillingFragment", "attivo è "+ attivo);
		isPlusPackPurchased=plus;
		isPremiumPackPurchased=premium;
		isFacebookPurchased=facebook;
		//nascondo/mostro bottoni a secondo dei prodotti acquistati
		if (!isPlusPackPurchased)
			buttonPurchasePlus.setVisibility(View.VISIBLE);
		else
			buttonPurchasePlus.setVisibility(View.GONE);
		if (!isPremiumPackPurchased)
			buttonPurchasePremium.setVisibility(View.VISIBLE);
		else
			buttonPurchasePremium.setVisibility(View.GONE);
		
		if(secondiProvaRestantiFacebook>=0){
			//prova in corso: mostro i giorni rimasti
			long giorniProvaRestantiFacebook = Math.round(secondiProvaRestantiFacebook/(24*60*60f));
			buttonPurchaseFacebook.setVisibility(View.GONE);
			textGiorniRimastiFacebook.setVisibility(View.VISIBLE);
			textGiorniRimastiFacebook.setText(String.valueOf(giorniProvaRestantiFacebook)+" "+getString(R.string.billing_giorni_prova_facebook_rimasti));	

		}else if(secondiProvaRestantiFacebook==DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO){
			textGiorniRimastiFacebook.setVisibility(View.GONE);
			buttonPurchaseFacebook.setVisibility(View.VISIBLE);
		}else{
			//prova terminata
			textGiorniRimastiFacebook.setVisibility(View.VISIBLE);
			textGiorniRimastiFacebook.setText(getString(R.string.billing_giorni_prova_facebook_terminati));
			buttonPurchaseFacebook.setVisibility(View.GONE);
		}
	}

	@Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            Main.logWrite("BillingFragment", "billing ON ATTACH");
            try {
            	// A host that does not implement BillingListener fails here with a message naming
            	// the activity.
            	mBillingListener = (BillingListener) activity;
            } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString()
                                    + " must implement BillingListener");
            }
    }
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Main.logWrite("BillingFragment", "ONCREATE");

		// Mode 0 is private. The same file holds PURCHASE_INITIALIZED and "ultima_versione_app".
		prefs = this.getActivity().getSharedPreferences("AutoveloxPref", 0);
		mHandler = new Handler();
		// The observer constructor calls getActivity(), which is already set here because onAttach
		// runs before onCreate.
		mPurchaseObserver = new MyPurchaseObserver(mHandler);
		Main.logWrite("BillingFragment", "PROBLE BILLING SUPPORTED: CREO NUOVO IL SERVIZIO");

		mBillingService = new BService();
		mBillingService.setContext(getActivity());
		// Also registered in onStart, which pairs with the unregister in onStop.
		ResponseHandler.register(mPurchaseObserver);       
		
		Main.logWrite("BillingFragment", "PROBLE BILLING SUPPORTED: AVVIO LA RICHIESTA");
	}

	/**
	 * Set in onCreateView and only read for logging in aggiornaSituazioneAcquisti.
	 */
	boolean attivo=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		attivo=true;
		Main.logWrite("BillingFragment", "ONCREATEVIEW");
	
		view=inflater.inflate(R.layout.billing, container, false);
		buttonPurchasePlus = (Button) view.findViewById(R.id.button_purchase_plus);
		buttonPurchasePlus.setOnClickListener(this);
		buttonPurchasePremium = (Button) view.findViewById(R.id.button_purchase_premium);
		buttonPurchasePremium.setOnClickListener(this);
		buttonPurchaseFacebook = (Button) view.findViewById(R.id.button_purchase_facebook);
		buttonPurchaseFacebook.setOnClickListener(this);
		textGiorniRimastiFacebook = (TextView) view.findViewById(R.id.text_giorni_facebook);
		textGiorniRimastiFacebook.setText("");
		textGiorniRimastiFacebook.setVisibility(View.GONE);
		textBillingNoUltimaVersion=(TextView) view.findViewById(R.id.textBillingNoUltimaVersion); textBillingNoUltimaVersion.setVisibility(View.GONE);
		
		textBillingGooglePlayNonAggiornato = (TextView) view.findViewById(R.id.textBillingGooglePlayNonAggiornato); textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);
		Button buttonImpostazioni = (Button) view.findViewById(R.id.buttonImpostazioniFromBil);
		buttonImpostazioni.setOnClickListener(this);		
		Button buttonPurchaseRestore = (Button) view.findViewById(R.id.button_purchase_restore);
		buttonPurchaseRestore.setOnClickListener(this);
		
		//bottoni per visualizzare i dettagli dei prodotti
		Button buttonInfoPlus = (Button) view.findViewById(R.id.button_billing_dettagli_plus);
		buttonInfoPlus.setOnClickListener(this);
		Button buttonInfoPremium = (Button) view.findViewById(R.id.button_billing_dettagli_premium);
		buttonInfoPremium.setOnClickListener(this);
		Button buttonInfoFacebook = (Button) view.findViewById(R.id.button_billing_dettagli_facebook);
		buttonInfoFacebook.setOnClickListener(this);
		
		
		layoutSubscriptions = (LinearLayout) view.findViewById(R.id.layout_subscriptions);

		// Both answers reach MyPurchaseObserver.onBillingSupported, which uses layoutSubscriptions
		// and the message views. For that reason the checks are issued only after those views are
		// looked up.
		mBillingService.checkBillingSupported("inapp");
		mBillingService.checkBillingSupported("subs");
		
		//finestra popup per la descrizione dei prodotti
		View popupView = inflater.inflate(R.layout.infoview,null);
		infoLayout = (LinearLayout) popupView.findViewById(R.id.layoutInfo);
		Button closeButton = (Button) popupView.findViewById(R.id.buttonCloseInfo);
		// Click listener
		closeButton.setOnClickListener(this);
		infoText = (TextView) popupView.findViewById(R.id.infoText);
		infoTextTitle = (TextView) popupView.findViewById(R.id.infoTextTitle);
		// Initialize a new instance of popup window
		pw = new PopupWindow(infoLayout, 
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT,
				true);
		pw.setAnimationStyle(R.style.AnimationPopupInfo);
		pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pw.setOutsideTouchable(true);
		isFragmentViewCreated=true;
		return view;
	}

    @Override
    public void onStart(){
    	super.onStart();
    	Main.logWrite("BillingFragment", "ONSTART");
		//aggiorno la situazione dal database quando si accende
    	mBillingListener.richiediAggiornamentoSituazioneAcquisti(false, "BillingFragment");
		 // Registers again after an earlier onStop removed the observer, so callbacks reach the
		 // fragment whenever it is started.
		 ResponseHandler.register(mPurchaseObserver);       
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	Main.logWrite("BillingFragment", "ONSTOP UNREGISTER OBSERVEr");
		ResponseHandler.unregister(mPurchaseObserver);
    }
    
   
    @Override
    public void onDestroy() {
            super.onDestroy();
            Main.logWrite("BillingFragment", "ON DESTROY");
            // Releases the billing service binding. The observer was already unregistered in
            // onStop.
            mBillingService.unbind();
    }
     
	@Override
	public void onClick(View v) {
		Main.logWrite("BillingFragment", "chiamo click");
		
		// The three detail buttons share one popup: each shows it, then sets its own title and
		// text.
		switch (v.getId()) {

			case R.id.buttonImpostazioniFromBil:
				getActivity().getSupportFragmentManager().popBackStack();
			break;
			
			case R.id.button_billing_dettagli_plus:
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_plus_version));
				infoText.setText(getString(R.string.billing_dettagli_pack_plus));
			break;
					
		case R.id.button_purchase_plus:
			// Purchase, trial, restore and store-page actions go ahead only when the listener
			// reports being online; otherwise the click has no effect here.
			if(mBillingListener.isOnline()){
					// The empty string is the developer payload. A false return means the request
					// was not sent, and it gets the same dialog shown when "inapp" is
					// unsupported.
					if (!mBillingService.requestPurchase("speedcameras_en_plus_pack", "inapp", "")) {
						Main.logWrite("BillingFragment", "billing non supportato");
						getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
					}
			}
			break;
			
			
			case R.id.button_billing_dettagli_premium:
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_premium_version));
				infoText.setText(getString(R.string.billing_dettagli_pack_premium));
			break;
					
		case R.id.button_purchase_premium:
			if(mBillingListener.isOnline()){
				// Same flow as the plus pack, but with the premium product id.
				if (!mBillingService.requestPurchase("speedcameras_en_premium_pack", "inapp", "")) {
					Main.logWrite("BillingFragment", "billing non supportato");
					getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);

				}
			}
			break;
			
			
			case R.id.button_billing_dettagli_facebook:
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_prova_con_facebook));
				infoText.setText(getString(R.string.billing_dettagli_prova_facebook));
			break;
					
			case R.id.button_purchase_facebook:
				if(mBillingListener.isOnline()){
					mBillingListener.chiamaFacebook(); //chiama la gestione del facebookapp
				}
				break;
			
			case R.id.button_purchase_restore:
				if(mBillingListener.isOnline()){
					// A manual restore sets PURCHASE_INITIALIZED only through
					// onRestoreTransactionsResponse when the answer is RESULT_OK. A false return
					// here shows the cannot-connect dialog.
					if (!mBillingService.restoreTransactions()) {
						getActivity().showDialog(Main.DIALOG_MARKET_CANNOT_CONNECT_ID);
					}
				}
				break;
			case R.id.button_subscriptions_edit:
				if(mBillingListener.isOnline()){

		    		//apriamo la pagina dell'app su Google Play
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
		    		startActivity(i);
				}
				break;

			// Bound to the popup's close button, which is set up in onCreateView.
			case R.id.buttonCloseInfo: pw.dismiss(); break;
				
		}
	}
}
