/*
 * Drives the app's main driving screen: it shows current, average and maximum speed, the GPS
 * signal state, details of a nearby reported speed check, a timed prompt asking the driver to
 * confirm a reported location, ads and a purchase reminder. Status arrives as integer codes with
 * Bundles through onReceiveResult, and button presses go through one onClick switch; both send
 * work back to the host activity through PrincipaleListener. visualizzaCentro keeps at most one of
 * five central panels visible and owns a 15 second countdown on a worker thread, and the
 * progressBarStop flag is shared between that thread and the UI callbacks. onAttach must bind the
 * listener and onCreateView must build the views before any result or click is handled.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;
import com.zenlelor.speedcameras_en.util.MyServiceReceiver;
import com.zenlelor.speedcameras_en.util.SplashAdHandler;

/**
 * One instance is both the result sink for the service receiver and the click listener for every
 * button it wires up, so onReceiveResult and onClick are the two entry points that change the
 * screen.
 */
public class Principale extends Fragment implements MyServiceReceiver.Receiver, View.OnClickListener {
    
    public static String TAG = "Principale";
    /**
     * Set in onAttach from the host activity; every navigation, confirmation and service request
     * goes through it.
     */
    PrincipaleListener mPrincipaleListener;
    /**
     * Only read in onClick for the close-news button; nothing in this class assigns it.
     */
    PopupWindow pw;
    
    View view;
    /**
     * Turns true as the last step of onCreateView, so a caller can check it before pushing results
     * that touch the view fields.
     */
    private boolean isFragmentViewCreated = false;
    
    RelativeLayout segnalazioni;
    RelativeLayout confermaPostazione;
    TextView distanzaSegnalazioneText;
    TextView distanzaSegnalazioneMetriText;
    TextView segnalazioneLimiteText;
    ImageView segnalazioneLimiteImmagine;
    ImageView segnalazioneTutorZona;
    ImageView segnalazioneTutorInizio;
    ImageView segnalazioneTutorFine;
    ImageView segnalazioneAutoveloxFisso;
    ImageView segnalazioneAutoveloxMobile;
    ImageView segnalazioneSemaforo;
    Button buttonNuovaSegnalazione;
    
    RelativeLayout ricordaAcquisti;
    
    Button buttonSegnalazioneSocial;
    
    TextView textViewVelocita;
    TextView textViewVelocitaMedia;
    TextView textViewVelocitaMax;
    
    ImageView barra1;
    ImageView barra2;
    ImageView barra3;
    ImageView barra4;
    
    RelativeLayout ricercaSegnale;
    RelativeLayout ricezioneSegnale;
    RelativeLayout noGPS;
    
    ImageView segnalazioneImmagineSinistra;
    
    TextView log;
    
    /**
     * Result codes matched in onReceiveResult; any code without a case there falls to default and
     * changes nothing.
     */
    public static final int MSG_GPS_NON_ATTIVO = 101;
    public static final int MSG_GPS_ATTIVO = 102;
    public static final int MSG_RICERCA_SEGNALE = 103;
    public static final int MSG_SCANSIONE = 104;
    public static final int MSG_SEGNALAZIONE = 105;
    public static final int MSG_ERRORE_INIZIALIZZAZIONE = 106;
    public static final int MSG_CHIEDI_CONFERMA_POSTAZIONE = 400;
    public static final int MSG_CHIEDI_CONFERMA_POSTAZIONE_DINAMICA = 401;
    public static final int MSG_SET_VELOCITA = 300;
    public static final int MSG_SET_VELOCITA_TO_NULL = 301;
    public static final int MSG_START_ANIMATION_WARNING = 200;
    
    /**
     * Bundle keys that the sender must use for the values read in onReceiveResult.
     */
    public static final String BOUNDLE_VAR_VELOCITA_ISTANTANEA = "vel_istantanea";
    public static final String BOUNDLE_VAR_VELOCITA_MAX = "vel_max";
    public static final String BOUNDLE_VAR_VELOCITA_MEDIA = "vel_media";
    public static final String BOUNDLE_SEGNALAZIONE_PRIMA_VOLTA = "segnalaione_prima_volta";
    public static final String BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA = "segnalazione_immagine_sinistra";
    public static final String BOUNDLE_SEGNALAZIONE_LIMITE = "segnalaione_limite";
    public static final String BOUNDLE_SEGNALAZIONE_DISTANZA = "segnalaione_distanza";
    public static final String BOUNDLE_SEGNALAZIONE_ZONA_TUTOR = "segnalazione_zona_tutor";
    public static final String BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE = "segnalazione_social_value";
    public static final String BOUNDLE_CONFERMA_ID_POSTAZIONE = "id_pdi";
    public static final String BOUNDLE_CONFERMA_VERSO = "verso";
    
    /**
     * True while no confirmation countdown runs. The worker thread polls it to stop early, and
     * visualizzaCentro refuses to switch panels while it is false, except for the report panel.
     */
    private boolean progressBarStop;
    /**
     * Counts 10 ms ticks from 0 up to 1500, the same maximum given to progressBar, so a full run
     * lasts at least about 15 seconds.
     */
    private int progressBarStatus;
    ProgressBar progressBar;
    
    // conferma postazione
    private int conferma_id_pdi = -1;
    /**
     * The location id and direction under confirmation; they stay -1 until the first confirmation
     * prompt arrives and are sent back with every answer.
     */
    private int conferma_verso = -1;
    /**
     * Gates both the confirmation prompt and the new-report button; set through
     * activeSocialAutovelox.
     */
    private boolean socialAutovelox = false;
    /**
     * Kept even when adView does not exist yet, so onCreateView can apply a choice made earlier.
     */
    private boolean isAdsVisible = true;
    /**
     * Lets only the first of the three answer buttons report per prompt; cleared each time a new
     * prompt code arrives.
     */
    private boolean lookConfermaPostazione = false;
    
    // ADS
    private AdView adView;
    
    /**
     * Makes the purchase reminder run its fade at most once per fragment instance, even across
     * repeated onStart calls.
     */
    boolean isRicordaAcquistiShow = false;
    
    SplashAdHandler splashAdHandler;
    private Animation animationWarning;
    
    SharedPreferences prefs;
    
    @Override
    public void onAttach(Activity activity) {
        // The cast below makes attaching to an activity that lacks PrincipaleListener fail at once
        // rather than on the first callback.
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mPrincipaleListener = (PrincipaleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrincipaleListener");
        }
        
    }
    
    /**
     * Safe to call before onCreateView: adView is still null then, only the flag is stored, and
     * onCreateView applies it later. INVISIBLE keeps the banner's space in the layout.
     */
    public void setAdsVisible(boolean value) {
        if (adView != null) {
            if (value)
                adView.setVisibility(View.VISIBLE);
            else
                adView.setVisibility(View.INVISIBLE);
        }
        isAdsVisible = value;
    }
    
    /**
     * Needs onCreateView to have run, since buttonNuovaSegnalazione is assigned there; a null
     * Boolean argument throws when unboxed.
     */
    public void activeSocialAutovelox(Boolean value) {
        socialAutovelox = value;
        if (socialAutovelox) {
            buttonNuovaSegnalazione.setVisibility(View.VISIBLE);
        } else {
            buttonNuovaSegnalazione.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because the warning animation listener and
        // onReceiveResult look up warningLayout through it later.
        view = inflater.inflate(R.layout.principale_inghilterra, container, false);
        Main.logWrite(TAG, "onCreateView");
        
        // Same preference file that holds the open counter, the first-open flags and the UDID read
        // below.
        prefs = this.getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);

        // Created before any ad logic so onStart, onStop, onDestroy and closeSplashAdOnBack can
        // delegate to it.
        splashAdHandler = new SplashAdHandler(view, getActivity(), prefs, inflater, container, savedInstanceState);
        
        RelativeLayout layoutCentre = (RelativeLayout) view.findViewById(R.id.mainCentre);
        // inserisco segnalazioni...
        View v = inflater.inflate(R.layout.segnalazioni, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.segnalazioniLayout);
        segnalazioni = layout;
        segnalazioni.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        
        layoutCentre.addView(segnalazioni, layoutParams);
        
        // These children are looked up in v because the report panel was inflated as a separate
        // tree.
        segnalazioneImmagineSinistra = (ImageView) v.findViewById(R.id.segnalazioniImmagineSinistra);
        segnalazioneLimiteImmagine = (ImageView) v.findViewById(R.id.segnalazioneLimiteImmagine);
        distanzaSegnalazioneText = (TextView) v.findViewById(R.id.segnalazioneDistanzaSegnalazione);
        distanzaSegnalazioneMetriText = (TextView) v.findViewById(R.id.segnalazioneDistanzaSegnalazioneMetri);
        segnalazioneLimiteText = (TextView) v.findViewById(R.id.segnalazioneLimiteText);
        segnalazioneTutorZona = (ImageView) v.findViewById(R.id.segnalazionetutorzona);
        
        buttonSegnalazioneSocial = (Button) v.findViewById(R.id.segnalazioneSocial);
        buttonSegnalazioneSocial.setOnClickListener(this);
        
        // inserisco confermaPostazione...
        View vconferma = inflater.inflate(R.layout.confermapostazione_inghilterra, null);
        RelativeLayout layoutConferma = (RelativeLayout) vconferma.findViewById(R.id.confermaPostazioneLayout);
        confermaPostazione = layoutConferma;
        confermaPostazione.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        
        layoutCentre.addView(confermaPostazione, layoutParams2);
        
        // Found through view and not vconferma, which works only because the confirmation panel
        // was already added into view's hierarchy just above.
        Button button = (Button) view.findViewById(R.id.confermabottonesigiu);
        Button button2 = (Button) view.findViewById(R.id.confermabottonesisu);
        Button button3 = (Button) view.findViewById(R.id.confermabottoneno);
        
        button.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        
        Button buttonReset = (Button) view.findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(this);
        
        Button buttonConfigurazione = (Button) view.findViewById(R.id.buttonImpostazioni);
        buttonConfigurazione.setOnClickListener(this);
        
        buttonNuovaSegnalazione = (Button) view.findViewById(R.id.buttonnuovasegnalazione);
        buttonNuovaSegnalazione.setOnClickListener(this);
        
        textViewVelocita = (TextView) view.findViewById(R.id.valueVistantanea);
        
        textViewVelocitaMedia = (TextView) view.findViewById(R.id.valueVmedia);
        
        textViewVelocitaMax = (TextView) view.findViewById(R.id.valueVmax);
        
        barra1 = (ImageView) view.findViewById(R.id.layoutbarresegnale1);
        barra2 = (ImageView) view.findViewById(R.id.layoutbarresegnale2);
        barra3 = (ImageView) view.findViewById(R.id.layoutbarresegnale3);
        barra4 = (ImageView) view.findViewById(R.id.layoutbarresegnale4);
        
        // All four signal bars start hidden; MSG_SCANSIONE then shows them one at a time.
        barra1.setVisibility(View.INVISIBLE);
        barra2.setVisibility(View.INVISIBLE);
        barra3.setVisibility(View.INVISIBLE);
        barra4.setVisibility(View.INVISIBLE);
        
        ricercaSegnale = (RelativeLayout) view.findViewById(R.id.ricercaSegnale);
        ricercaSegnale.setVisibility(View.INVISIBLE);
        
        ricezioneSegnale = (RelativeLayout) view.findViewById(R.id.ricezioneSegnale);
        ricezioneSegnale.setVisibility(View.INVISIBLE);
        
        noGPS = (RelativeLayout) view.findViewById(R.id.noGps);
        noGPS.setVisibility(View.INVISIBLE);
        
        ricordaAcquisti = (RelativeLayout) view.findViewById(R.id.ricordaAcquisti);
        Button buttonAcquista = (Button) view.findViewById(R.id.ricordaAcquistiButton);
        buttonAcquista.setOnClickListener(this);
        ricordaAcquisti.setVisibility(View.INVISIBLE);
        
        Button noGpsButton = (Button) view.findViewById(R.id.noGPSButton);
        noGpsButton.setOnClickListener(this);
        
        try {
            // Builds a per-version key from the package versionCode and stores false under it; if
            // the package lookup fails the step is skipped silently.
            String sorgente = "primaaperturav" + String.valueOf(this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionCode);
            prefs.getBoolean(sorgente, true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(sorgente, false);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
        }
    
            // The counter is read before this open is added below. With the flag unset, the rate
            // prompt opens on the 3rd, 13th, 23rd open, when the stored value is 2, 12, 22.
            if (!prefs.getBoolean("commentoinseritoononinteressato", false) && (prefs.getInt("numero_aperture_da_v6", 0) % 10) == 2)
                mPrincipaleListener.goTo(Main.FRAGMENT_TAG_VOTA_COMMENTA, Main.FRAGMENT_TAG_PRINCIPALE);
        
            // Registration opens only when no UDID is stored, and primaaperturav3 is cleared only
            // then. So while a UDID exists the flag stays true and the check repeats on later
            // opens without effect.
            if (prefs.getBoolean("primaaperturav3", true)) {
                if (prefs.getString("UDID", "").length() == 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    mPrincipaleListener.goTo(Main.FRAGMENT_TAG_REGISTRAZIONE, Main.FRAGMENT_TAG_PRINCIPALE);
                    editor.putBoolean("primaaperturav3", false);
                    editor.commit();
                }
            }
        
        // incrementa la variabile delle aperture dell'app
            prefs.edit().putInt("numero_aperture_da_v6", prefs.getInt("numero_aperture_da_v6", 0) + 1).commit();
        
            Main.logWrite(TAG, "numero aperture: " + prefs.getInt("numero_aperture_da_v6", 0));
        
        // VERSIONE ADS...
        adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
        
        setAdsVisible(isAdsVisible);
        
        RelativeLayout layoutads = (RelativeLayout) view.findViewById(R.id.boxAd);
        RelativeLayout.LayoutParams layoutParamsads = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsads.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutads.addView(adView, layoutParamsads);
        
        AdRequest request = new AdRequest();
        adView.loadAd(request);
        
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarConferma);
        progressBar.setProgress(0);
        // The maximum matches the 1500-tick bound of the countdown loop, so the bar fills exactly
        // when the timeout fires.
        progressBar.setMax(1500);
        final Button closeConfermaPostazione = (Button) view.findViewById(R.id.closeConfermaPostazione);
        closeConfermaPostazione.setOnClickListener(this);
        
        // Starts in the stopped state so the first visualizzaCentro call can switch panels.
        progressBarStop = true;
        
        animationWarning = AnimationUtils.loadAnimation(getActivity(), R.anim.warning);
        // When the warning animation ends the layout is cleared and hidden again, so each
        // MSG_START_ANIMATION_WARNING shows it for one run only.
        animationWarning.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                view.findViewById(R.id.warningLayout).clearAnimation();
                view.findViewById(R.id.warningLayout).setVisibility(View.INVISIBLE);
                
            }
        });
        
        this.isFragmentViewCreated = true;
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Main.logWrite(TAG, "ONSTART");
        
        // The purchase state is requested again on every start, not only after creation.
        mPrincipaleListener.richiediAggiornamentoSituazioneAcquisti(false, Principale.TAG);
        if (isAdsVisible) {
            // The counter is already incremented in onCreateView, so on the very first open it
            // reads 1 and the splash ad is skipped; from the second open on it shows.
            if (prefs.getInt("numero_aperture_da_v6", 0) > 1) {
                splashAdHandler.onStart();
            }
            // Shows the reminder with a fade-in and then hides it with a long fade-out; the second
            // setAnimation call replaces the first, and the flag limits this to one run per
            // instance.
            if (!isRicordaAcquistiShow) {
                Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                Animation mAnimation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeoutlong);
                ricordaAcquisti.setVisibility(View.VISIBLE);
                ricordaAcquisti.setAnimation(mAnimation);
                ricordaAcquisti.setVisibility(View.INVISIBLE);
                ricordaAcquisti.setAnimation(mAnimation2);
                isRicordaAcquistiShow = true;
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The splash handler is told to stop in step with the fragment.
        splashAdHandler.onStop();
    }
    
    public boolean isFragmentViewCreated() {
        return this.isFragmentViewCreated;
    }
    
    /**
     * Contract the host activity must fulfil; onAttach enforces it by casting.
     */
    public interface PrincipaleListener {
        void onResetVel();
        
        void goTo(int to, int from);
        
        void startAutoveloxService(boolean background);
        
        void richiediAggiornamentoSituazioneAcquisti(boolean force, String classe);
        
        void exitForError();
        
        void getStatus();
        
        /**
         * confermato and stato as sent from this class: 1,1 and 1,0 for the two yes buttons, 0,-1
         * for no, and -1,-1 for a close or a timeout.
         */
        void confermaPostazione(Integer id_pdi, Integer verso, Integer confermato, Integer stato);
        
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Touches view fields, so results must not arrive before onCreateView has run.
        switch (resultCode) {
            case MSG_GPS_NON_ATTIVO:
                visualizzaCentro(R.id.noGps);
                break;
            case MSG_RICERCA_SEGNALE:
                visualizzaCentro(R.id.ricercaSegnale);
                // The speed shows dashes while no fix is available.
                textViewVelocita.setText("---");
                break;
            // per gestire il segnale
            case MSG_SCANSIONE:
                Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                Animation mAnimationout = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                visualizzaCentro(R.id.ricezioneSegnale);
                // Cycles the bars: none shown goes to the else branch and shows bar 1, then each
                // code adds bars 2, 3 and 4 in turn, and with all four shown the else branch hides
                // 2 to 4, so the pattern is 1, 1-2, 1-3, 1-4, then 1 again.
                if (barra1.isShown() && !barra2.isShown()) {
                    barra2.setVisibility(View.VISIBLE);
                    barra2.setAnimation(mAnimation);
                } else if (barra2.isShown() && !barra3.isShown()) {
                    barra3.setVisibility(View.VISIBLE);
                    barra3.setAnimation(mAnimation);
                } else if (barra3.isShown() && !barra4.isShown()) {
                    barra4.setVisibility(View.VISIBLE);
                    barra4.setAnimation(mAnimation);
                } else {
                    barra1.setVisibility(View.VISIBLE);
                    barra2.setVisibility(View.INVISIBLE);
                    barra2.setAnimation(mAnimationout);
                    barra3.setVisibility(View.INVISIBLE);
                    barra3.setAnimation(mAnimationout);
                    barra4.setVisibility(View.INVISIBLE);
                    barra4.setAnimation(mAnimationout);
                }
                break;
                // Informazioni sull'autovelox vicino...
            case MSG_SEGNALAZIONE:
                // This panel is shown even during a running confirmation countdown, and
                // visualizzaCentro stops that countdown without sending an answer.
                visualizzaCentro(R.id.segnalazioniLayout);
                
                if (resultData.getBoolean(BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE)) {
                    buttonSegnalazioneSocial.setVisibility(View.VISIBLE);
                } else {
                    buttonSegnalazioneSocial.setVisibility(View.INVISIBLE);
                }
                
                // The bundle carries a drawable resource id, which is used directly as the image.
                segnalazioneImmagineSinistra.setImageResource(resultData.getInt(BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA));
                // A negative limit hides the sign and blanks the text; a missing key reads as 0
                // from the Bundle and shows "0".
                if (resultData.getInt(BOUNDLE_SEGNALAZIONE_LIMITE) >= 0) {
                    segnalazioneLimiteImmagine.setVisibility(View.VISIBLE);
                    segnalazioneLimiteText.setText(String.valueOf(resultData
                            .getInt(BOUNDLE_SEGNALAZIONE_LIMITE)));
                } else {
                    segnalazioneLimiteText.setText("");
                    segnalazioneLimiteImmagine.setVisibility(View.INVISIBLE);
                }
                // Same rule for distance: -1 blanks the number and hides the metres label, 0 or
                // more is printed as it is.
                if (resultData.getInt(BOUNDLE_SEGNALAZIONE_DISTANZA) >= 0) {
                    distanzaSegnalazioneText.setText(String.valueOf(resultData
                            .getInt(BOUNDLE_SEGNALAZIONE_DISTANZA)));
                    distanzaSegnalazioneMetriText.setVisibility(View.VISIBLE);
                } else {
                    distanzaSegnalazioneText.setText("");
                    distanzaSegnalazioneMetriText.setVisibility(View.INVISIBLE);
                }
                
                if (resultData.getBoolean(BOUNDLE_SEGNALAZIONE_ZONA_TUTOR))
                    segnalazioneTutorZona.setVisibility(View.VISIBLE);
                else
                    segnalazioneTutorZona.setVisibility(View.INVISIBLE);
                
                break;
            case MSG_ERRORE_INIZIALIZZAZIONE:
                Main.logWrite(TAG, "MSG_ERRORE_INIZIALIZZAZIONE");
                // An initialisation failure in the sender is passed to the host, which decides how
                // to exit.
                mPrincipaleListener.exitForError();
                break;
            case MSG_START_ANIMATION_WARNING:
                // Made visible before the animation starts; the end listener in onCreateView hides
                // it again.
                view.findViewById(R.id.warningLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.warningLayout).startAnimation(animationWarning);
                break;
            case MSG_SET_VELOCITA:
                // The sender delivers the speeds already formatted as strings, so no number
                // handling happens here.
                textViewVelocita.setText(resultData
                        .getString(Principale.BOUNDLE_VAR_VELOCITA_ISTANTANEA));
                textViewVelocitaMax.setText(resultData.getString(Principale.BOUNDLE_VAR_VELOCITA_MAX));
                textViewVelocitaMedia.setText(resultData
                        .getString(Principale.BOUNDLE_VAR_VELOCITA_MEDIA));
                break;
            case MSG_SET_VELOCITA_TO_NULL:
                textViewVelocita.setText("---");
                break;
            case MSG_CHIEDI_CONFERMA_POSTAZIONE:
                // The answer guard is cleared for every prompt, even when social mode is off and
                // nothing is shown.
                lookConfermaPostazione = false;
                if (socialAutovelox) {
                    visualizzaCentro(R.id.confermaPostazioneLayout);
                    // The ids are stored after visualizzaCentro has started the countdown; the
                    // worker reads them only at timeout, about 15 seconds later. If a countdown is
                    // already running, the panel call does nothing but the ids are still replaced.
                    conferma_id_pdi = resultData.getInt(BOUNDLE_CONFERMA_ID_POSTAZIONE);
                    conferma_verso = resultData.getInt(BOUNDLE_CONFERMA_VERSO);
                    
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onClick(View view1) {
        
        // The confirmation cases end in closeConfermaPostazione, which stops the countdown so the
        // worker does not send its own timeout answer.
        switch (view1.getId()) {
            case R.id.closeConfermaPostazione:
                // The close button has no guard and always reports -1,-1, even after an answer
                // button was pressed.
                closeConfermaPostazione();
                mPrincipaleListener.confermaPostazione(conferma_id_pdi, conferma_verso, -1, -1);
                break;
            case R.id.confermabottonesisu:
                // The first answer sets the guard, so a double tap sends only one confirmation.
                if (!lookConfermaPostazione) {
                    lookConfermaPostazione = true;
                    mPrincipaleListener.confermaPostazione(conferma_id_pdi, conferma_verso, 1, 1);
                    closeConfermaPostazione();
                }
                break;
            case R.id.confermabottonesigiu:
                if (!lookConfermaPostazione) {
                    lookConfermaPostazione = true;
                    mPrincipaleListener.confermaPostazione(conferma_id_pdi, conferma_verso, 1, 0);
                    closeConfermaPostazione();
                }
                break;
            case R.id.confermabottoneno:
                if (!lookConfermaPostazione) {
                    lookConfermaPostazione = true;
                    mPrincipaleListener.confermaPostazione(conferma_id_pdi, conferma_verso, 0, -1);
                    closeConfermaPostazione();
                }
                break;
            
            case R.id.buttonCloseNews:
                pw.dismiss();
                break;
            case R.id.buttonImpostazioni:
                mPrincipaleListener.goTo(Main.FRAGMENT_TAG_IMPOSTAZIONI, Main.FRAGMENT_TAG_PRINCIPALE);
                break;
            case R.id.buttonReset:
                // The host resets its stored values; here only the average and maximum text are
                // zeroed, the current speed is left as it is.
                mPrincipaleListener.onResetVel();
                textViewVelocitaMedia.setText("0");
                textViewVelocitaMax.setText("0");
                break;
            case R.id.buttonnuovasegnalazione:
                mPrincipaleListener.goTo(Main.FRAGMENT_TAG_NUOVA_SEGNALAZIONE, Main.FRAGMENT_TAG_PRINCIPALE);
                break;
            case R.id.noGPSButton:
                // The service is started before the location settings screen opens, so it runs
                // when the user comes back.
                mPrincipaleListener.startAutoveloxService(false);
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case R.id.ricordaAcquistiButton:
                mPrincipaleListener.goTo(Main.FRAGMENT_TAG_ACQUISTI, Main.FRAGMENT_TAG_PRINCIPALE);
                break;
            case R.id.segnalazioneSocial:
                // The social button only shows an informational toast.
                Toast.makeText(getActivity(), R.string.toastsegnalazionesocial, Toast.LENGTH_LONG).show();
                break;
        }
        
    }
    
    /**
     * Shows the panel with id rID and hides the other four. An id outside the five cases leaves
     * all of them hidden.
     */
    public void visualizzaCentro(int rID) {
        // While a countdown runs, every panel change is ignored except the report panel, which
        // also ends the countdown through the next line.
        if (progressBarStop || rID == R.id.segnalazioniLayout) {
            progressBarStop = true;
            
            ricercaSegnale.setVisibility(View.INVISIBLE);
            ricezioneSegnale.setVisibility(View.INVISIBLE);
            noGPS.setVisibility(View.INVISIBLE);
            segnalazioni.setVisibility(View.INVISIBLE);
            confermaPostazione.setVisibility(View.INVISIBLE);
            
            switch (rID) {
                case R.id.ricercaSegnale:
                    ricercaSegnale.setVisibility(View.VISIBLE);
                    break;
                case R.id.ricezioneSegnale:
                    ricezioneSegnale.setVisibility(View.VISIBLE);
                    break;
                case R.id.noGps:
                    noGPS.setVisibility(View.VISIBLE);
                    break;
                case R.id.segnalazioniLayout:
                    segnalazioni.setVisibility(View.VISIBLE);
                    break;
                case R.id.confermaPostazioneLayout:
                    confermaPostazione.setVisibility(View.VISIBLE);
            
                    // la animo...
                    progressBarStop = false;
                    progressBarStatus = 0;
                    progressBar.setProgress(progressBarStatus);
                    // Start long running operation in a background thread
                    new Thread(new Runnable() {
                        public void run() {
                            // Exits either after 1500 ticks of 10 ms or as soon as another path
                            // sets progressBarStop; an interrupted sleep is only printed and the
                            // count still advances.
                            while (progressBarStatus < 1500 && !progressBarStop) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                progressBarStatus++;
                                // Update the progress bar
                                progressBar.setProgress(progressBarStatus);
                            }
                            // Only a countdown that ran out reaches this; it answers -1,-1 and
                            // asks for status. These listener calls run on the worker thread, not
                            // the UI thread.
                            if (!progressBarStop) {
                                mPrincipaleListener.confermaPostazione(conferma_id_pdi, conferma_verso, -1, -1);
                                mPrincipaleListener.getStatus();
                                progressBarStop = true;
                            }
                        }
                    }).start();
                    break;
            }
            
        }
    }
    
    /**
     * Stops the countdown and shows the signal panel directly rather than through
     * visualizzaCentro, so the bars keep their current state.
     */
    private void closeConfermaPostazione() {
        mPrincipaleListener.getStatus();
        progressBarStop = true;
        confermaPostazione.setVisibility(View.INVISIBLE);
        ricezioneSegnale.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Main.logWrite(TAG, "ON PAUSE");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Main.logWrite(TAG, "ON RESUME");
    }
    
    @Override
    public void onDestroy() {
        // adView is null if the view was never created, hence the check before destroying it.
        if (adView != null) {
            adView.destroy();
        }
        Main.logWrite(TAG, "ON destroy");
        // The splash handler is released before the superclass teardown.
        splashAdHandler.onDestroy();
        super.onDestroy();
    }
    
    /**
     * Reports whatever the splash handler decides about handling a back press.
     */
    public boolean closeSplashAdOnBack() {
        return splashAdHandler.closeSplashAdOnBack();
    }
    
}
