/*
 * Main activity of a speed-camera alert app: it binds to CoreService for location tracking and
 * keeps one instance of each screen fragment, switching between them by hiding and showing them in
 * a single container. Fragments call back through their listener interfaces to move between
 * screens, report or confirm camera sites, read the purchase state, or start the service in
 * background mode. The purchase flags read from DbPurchaseAdapter are shared state: they decide
 * the extras passed to CoreService, whether ads are shown and whether background mode is allowed.
 * Outgoing reports go through an in-memory retry buffer that is resent whenever a new request is
 * queued. onCreate must run before any listener call, because it creates the fragments, the
 * preferences, the database adapter and the buffers those calls use.
 */
package com.zenlelor.speedcameras_en;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.zenlelor.speedcameras_en.billing.DbPurchaseAdapter;
import com.zenlelor.speedcameras_en.facebook.AsyncFacebookRunner;
import com.zenlelor.speedcameras_en.facebook.BaseDialogListener;
import com.zenlelor.speedcameras_en.facebook.DialogError;
import com.zenlelor.speedcameras_en.facebook.Facebook;
import com.zenlelor.speedcameras_en.facebook.FacebookError;
import com.zenlelor.speedcameras_en.fragments.Billing;
import com.zenlelor.speedcameras_en.fragments.Impostazioni;
import com.zenlelor.speedcameras_en.fragments.NuovaSegnalazione;
import com.zenlelor.speedcameras_en.fragments.Principale;
import com.zenlelor.speedcameras_en.fragments.Registrazione;
import com.zenlelor.speedcameras_en.fragments.VotaCommenta;
import com.zenlelor.speedcameras_en.util.AsyncHttpRequest;
import com.zenlelor.speedcameras_en.util.AsyncResponder;
import com.zenlelor.speedcameras_en.util.MyServiceReceiver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every fragment's listener interface, so each fragment reaches the service, the
 * purchase state and the other screens only through this activity.
 */
public class Main extends FragmentActivity implements    AsyncResponder,
														Principale.PrincipaleListener,
														Impostazioni.ImpostazioniListener,
														Registrazione.RegistrazioneListener,
														NuovaSegnalazione.NuovaSegnalazioneListener,
														Billing.BillingListener,
														VotaCommenta.VotaCommentaListener{
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	public final static int DIALOG_CANNOT_CONNECT_ID = 0;
	public final static int DIALOG_MARKET_CANNOT_CONNECT_ID = 1;
	public final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	public final static int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
	public final static int DIALOG_FACEBOOK_TEST_VERSION_FAILURE = 4;
	public final static int DIALOG_NOT_PURCHASED_ITEM_BASIC = 5;
	public final static int DIALOG_NOT_PURCHASED_ITEM_PREMIUM = 6;
	public final static int DIALOG_NOT_PURCHASED_ITEM_PREMIUM_NO_REDIRECT = 7;
	public final static int DIALOG_FACEBOOK_TEST_VERSION_NOT_AVAILABLE = 8;
	public final static int DIALOG_FACEBOOK_TEST_VERSION_EXPIRED = 9;
	public final static int DIALOG_ONLY_ONE_NATION = 10;
	
	/**
	 * Exit dialogs use a separate range of ids from the warning dialogs above.
	 */
	public final static int DIALOG_EXIT_APP = 100;
	public final static int DIALOG_EXIT_APP_FOR_ERROR = 101;
	
	/**
	 * Screen ids given to goTo as the 'to' and 'from' arguments; each value selects one fragment
	 * field below.
	 */
	public final static int FRAGMENT_TAG_PRINCIPALE = 0;
	public final static int FRAGMENT_TAG_IMPOSTAZIONI = 1;
	public final static int FRAGMENT_TAG_ACQUISTI = 2;
	public final static int FRAGMENT_TAG_REGISTRAZIONE = 3;
	public final static int FRAGMENT_TAG_NUOVA_SEGNALAZIONE = 4;
	public final static int FRAGMENT_TAG_VOTA_COMMENTA = 5;
	
	/**
	 * Remote AppBrain setting names and their fallbacks, read on exit to decide whether to show an
	 * interstitial ad.
	 */
	private static String APPBRAIN_SETTING_NAME_RANGE = "range";
    private static String APPBRAIN_SETTING_DEFAULT_RANGE = "2";
    private static String APPBRAIN_SETTING_NAME_FIRST  = "first";
    private static String APPBRAIN_SETTING_DEFAULT_FIRST  = "0"; // Default first is 0
    private static boolean APPBRAIN_DEBUG = false;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind, so every use must check it
	 * for null.
	 */
	private CoreService mBoundService;
	
	// dichiaro questi sopra perchè tanto poi sono sempre raggiungibili, mentre quello che 
	// cambia sono gli oggetti Supportfragment che sono sempre richiamati dal 
	// supportfragmentmanager
	FragmentManager fragmentManager;
	/**
	 * Created or recovered by tag in onCreate; votaCommenta is only created the first time goTo
	 * opens that screen.
	 */
	Principale principale;
	Impostazioni impostazioni;
	Registrazione registrazione;
	NuovaSegnalazione nuovaSegnalazione;
	Billing billing;
	VotaCommenta votaCommenta;
	
	//purchase portion
	DbPurchaseAdapter mDbPurchaseAdapter;
	/**
	 * Cache flag: once true, richiediAggiornamentoSituazioneAcquisti does not read the database
	 * again unless forced.
	 */
	boolean situazioneAcquistiAggiornata;
	boolean acquistoPackPlus;
	boolean acquistoPackPremium;
	boolean abbonamentoFacebook;
	
	private String TAG = "main activity";
	
	SharedPreferences prefs;
	
	/**
	 * Pending requests keyed by request number; an entry stays until the server gives an accepted
	 * answer.
	 */
	HashMap<Integer,HashMap<String,String>> httpBuffer;
	/**
	 * True while a request is in flight, so addHttpRequest does not send the same entry twice at
	 * once.
	 */
	HashMap<Integer,Boolean> httpBufferLook;
	/**
	 * Increments before each use, so the first request gets number 1; 0 is used by one-shot
	 * requests that bypass the buffer.
	 */
	int numeroRichiestaHttp = 0;
	
	/**
	 * Location history captured by freezeLocations when the new-report screen opens, so the report
	 * sends the positions from that moment.
	 */
	private String freezeLat;
	private String freezeLng;
	private String freezeAccuracy;
	private String freezeVerso;
	private String freezeVelocity;
	
	/**
	 * When true, onPause keeps the service running instead of unbinding and stopping it.
	 */
	boolean isServiceInBackground;
	/**
	 * Recomputed at the end of every purchase refresh: true with the premium pack or the Facebook
	 * trial.
	 */
	private boolean isPurchasedBackground = false;
	private boolean isPurchasedNoAds = false;
	/**
	 * Created in onCreate and handed to the service; onResume points it at principale and onPause
	 * clears it.
	 */
	public MyServiceReceiver mReceiver;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			logWrite(TAG, "onServiceConnected");
            // The service gets the receiver before tracking starts, so the first updates already
            // have somewhere to go; the purchase refresh then restarts the service with the
            // current purchase extras.
            mBoundService = ((CoreService.LocalBinder)service).getService();
            mBoundService.setReceiver(mReceiver);
            mBoundService.activeSocialAutovelox();
            mBoundService.startGpsTracking();
            richiediAggiornamentoSituazioneAcquisti(false, CoreService.TAG);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			logWrite(TAG, "onServiceDisconnected");
            // mIsBound is left true here, so doBindService will not bind again until
            // doUnbindService has run.
            mBoundService = null;
		}
	};
	
	/**
	 * Set as soon as the bind is requested, before the connection arrives, so repeated onResume
	 * calls do not issue duplicate binds.
	 */
	boolean mIsBound = false;
	
	void doBindService()
	{
		logWrite(TAG, "dobindservice");
        // Guards against a second bindService call while one is pending or active.
        if (!mIsBound)
        {
        	logWrite(TAG, "faccio il bind al servizio");
        	
        	bindService(new Intent(this, CoreService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
        else
        {
        	logWrite(TAG, "non faccio il bind perch\u00e8 ho gi\u00e0 richiesto il collegamento al servizio");
        }
    }
	
	/**
	 * Safe to call more than once: when not bound it does nothing, which lets both onPause and
	 * onDestroy call it.
	 */
	void doUnbindService()
	{
		logWrite(TAG, "dounbindservice");
		if (mIsBound)
		{
			unbindService(mConnection);
			if(mBoundService!=null){
				
				mBoundService = null;
			}
			mIsBound = false;
		}
	}
	
	private Facebook mFacebook;
	AsyncFacebookRunner asyncRunner;
	/**
	 * Remaining seconds read from the database for each subscription; -1 until the first purchase
	 * refresh.
	 */
	long numeroSecondiProvaRimanentiFacebook = -1L;
	long numeroSecondiProvaRimanentiAbbBasic = -1L;
	long numeroSecondiProvaRimanentiAbbPremium = -1L;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logWrite(TAG, "Oncreate");
        
        AppBrain.init(this);
        
        // Private preferences file that holds the purchase markers, the user credentials sent with
        // reports, and the background and open-count settings.
        prefs = getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
        
        // Issued before the fragments exist; its callback checks that billing is non-null and its
        // view is created before using it.
        getLastApplicationVersion();
        
        //purchase portion
     	mDbPurchaseAdapter = DbPurchaseAdapter.getInstance(this);
     	// The adapter is opened here and used by every purchase refresh and by stampaOrdini.
     	mDbPurchaseAdapter.open();
     	mReceiver = new MyServiceReceiver(new Handler());
     	
        setContentView(R.layout.main);
        
        httpBuffer = new HashMap<Integer,HashMap<String,String>>();
        httpBufferLook = new HashMap<Integer,Boolean>();
        
        // Fragments are looked up by tag first, so after the activity is recreated the existing
        // instances are reused instead of stacked again in the container.
        fragmentManager = getSupportFragmentManager();
    	if(fragmentManager != null){
    		FragmentTransaction ft = fragmentManager.beginTransaction();
    		impostazioni = (Impostazioni) fragmentManager.findFragmentByTag("impostazioni");
    		if(impostazioni == null){
    			impostazioni = new Impostazioni();
    			ft.add(R.id.main_fragment_content, impostazioni, "impostazioni");
    		}
    		// Every secondary screen starts hidden; only principale is left visible when the
    		// transaction commits.
    		ft.hide(impostazioni);
    		registrazione = (Registrazione) fragmentManager.findFragmentByTag("registrazione");
    		if(registrazione == null){
    			registrazione = new Registrazione();
    			ft.add(R.id.main_fragment_content, registrazione, "registrazione");
    		}
    		ft.hide(registrazione);
    		nuovaSegnalazione = (NuovaSegnalazione) fragmentManager.findFragmentByTag("nuovasegnalazione");
    		if(nuovaSegnalazione == null){
    			nuovaSegnalazione = new NuovaSegnalazione();
    			ft.add(R.id.main_fragment_content, nuovaSegnalazione, "nuovasegnalazione");
    		}
    		ft.hide(nuovaSegnalazione);
    		billing = (Billing) fragmentManager.findFragmentByTag("billing");
    		if(billing == null){
    			billing = new Billing();
    			ft.add(R.id.main_fragment_content, billing, "billing");
    		}
    		ft.hide(billing);
    		principale = (Principale) fragmentManager.findFragmentByTag("principale");
    		if(principale == null){
    			principale = new Principale();
    			ft.add(R.id.main_fragment_content, principale, "principale");
    		}
    		
    		// The commit is not added to the back stack, so Back from the main screen goes to
    		// onKeyDown instead of undoing this setup.
    		ft.commit();
    		
    		// Keeps the screen on while this activity is showing, and routes the volume keys to
    		// the music stream the alerts use.
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		//purchase portion
			if(!prefs.getBoolean("purdatapresent", false)){
				logWrite(TAG, "inserisco i dati");
				// Runs once per install: the purdatapresent flag is saved right after the database
				// is seeded.
				mDbPurchaseAdapter.initialize();
				prefs.edit().putBoolean("purdatapresent", true).commit();
			}
			
			// The country check applies only while the stored open count is below 3; the dialog
			// appears when the device country differs from the country code in the resources.
			if(prefs.getInt("numero_aperture_da_v6", 0)<3){
				String locale = getResources().getConfiguration().locale.getCountry();
				
				if(!locale.equals(getString(R.string.only_one_nation_country_code))){
					showDialog(DIALOG_ONLY_ONE_NATION);
				}
			}
    	}
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	logWrite(TAG, "onResume");
    	// Updates from the service go to the main fragment while the activity is in front.
    	mReceiver.setReceiver(principale);
    	
    	doBindService();
    	// When already bound, onServiceConnected is not called again, so tracking is restarted
    	// here directly.
    	if(mBoundService!=null)
    		mBoundService.startGpsTracking();
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	logWrite(TAG,"PROBLE BACK onPause");
    	// Detaching the receiver means updates that arrive while paused are not delivered to a
    	// fragment.
    	mReceiver.setReceiver(null);
    	
    	// solo quando il servizio non sta in background lo stoppo
    	if(!isServiceInBackground){
    		
    		logWrite(TAG, "il servizio non \u00e8 in background lo stoppo");
    		
    		// In foreground mode the service is both unbound and stopped, because it may also have
    		// been started with startService.
    		doUnbindService();
    		
    		stopService(new Intent(Main.this, CoreService.class));
    	}
    	
    }
    
    /**
     * Unbinding alone does not stop a service started with startService, so a background service
     * keeps running after this.
     */
    @Override
	public void onDestroy(){
    	logWrite(TAG, "OnDestroy");
    	doUnbindService();
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){

		// Back on the main screen is always consumed: it first lets principale close its splash
		// ad, and asks to exit only if there was none to close.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && principale.isVisible()){
			if(principale == null || !principale.closeSplashAdOnBack())
				showDialog(DIALOG_EXIT_APP);
		}else{
			ret = super.onKeyDown(keyCode,event);
		}
		return ret;
	}
    
    /**
     * Both log helpers have empty bodies, so every logWrite and logWriteD call in this class
     * produces no output.
     */
    public static void logWrite(String tag, String data){
    }
    public static void logWriteD(String tag, String data){
    }

	@Override
	public void onResetVel() {
		if(mBoundService != null)
			mBoundService.resetVel();
	}
	
	/**
	 * Hides the 'from' screen and shows the 'to' screen in one animated transaction on the back
	 * stack, so Back reverses the switch. 'from' must be the screen that is actually visible, or
	 * two fragments end up shown. A few targets are prepared first: billing rechecks the app
	 * version, registration and new-report reset their state, and new-report also freezes the
	 * current locations. An id outside the constants matches no case, but a back-stack entry is
	 * still added.
	 */
	@Override
	public void goTo(int to, int from) {
		logWrite(TAG, "to:"+to+" from:"+from);
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, 
				R.anim.push_right_in, R.anim.push_right_out);
		switch(from){
		case FRAGMENT_TAG_PRINCIPALE:
			ft.hide(principale);
			break;
		case FRAGMENT_TAG_IMPOSTAZIONI:
			ft.hide(impostazioni);
			break;
		case FRAGMENT_TAG_ACQUISTI:
			ft.hide(billing);
			break;
		case FRAGMENT_TAG_REGISTRAZIONE:
			ft.hide(registrazione);
			break;
		case FRAGMENT_TAG_NUOVA_SEGNALAZIONE:
			ft.hide(nuovaSegnalazione);
			break;
		case FRAGMENT_TAG_VOTA_COMMENTA:
			ft.hide(votaCommenta);
			break;
		}
	
		switch(to){
		case FRAGMENT_TAG_PRINCIPALE:
			ft.show(principale);
			break;
		case FRAGMENT_TAG_IMPOSTAZIONI:
			ft.show(impostazioni);
			break;
		case FRAGMENT_TAG_ACQUISTI:
			billing.verificaUltimaVersioneApp();
			ft.show(billing);
			break;
		case FRAGMENT_TAG_REGISTRAZIONE:
			registrazione.init();
			ft.show(registrazione);
			break;
		case FRAGMENT_TAG_NUOVA_SEGNALAZIONE:
			freezeLocations();
			nuovaSegnalazione.init();
			ft.show(nuovaSegnalazione);
			break;
		case FRAGMENT_TAG_VOTA_COMMENTA:
			votaCommenta = (VotaCommenta) fragmentManager.findFragmentByTag("votacommenta");
			if(votaCommenta == null){
				votaCommenta = new VotaCommenta();
				ft.add(R.id.main_fragment_content, votaCommenta, "votacommenta");
			}
			ft.show(votaCommenta);
			break;
		}
		
		ft.addToBackStack(null);
		ft.commit();
		
	}
	
	/**
	 * Turns the service's recent locations into five underscore-joined strings, one value per fix.
	 * For example, two fixes at latitudes 45.1 and 45.2 give "_45.1_45.2"; nuovaPostazione strips
	 * the leading underscore. Requires a bound service.
	 */
	public void freezeLocations(){
		freezeLat="";
		freezeLng="";
		freezeAccuracy="";
		freezeVelocity="";
		freezeVerso="";
		for (Location loc:mBoundService.getTenLocation()) {
			freezeLat+="_"+loc.getLatitude();
			freezeLng+="_"+loc.getLongitude();
			freezeAccuracy+="_"+loc.getAccuracy();
			// Speed in m/s times 3.6 gives km/h, so 10 m/s becomes 36.0; -1 marks a fix without
			// speed.
			freezeVelocity+="_"+(loc.hasSpeed()?(loc.getSpeed()*3.6):-1);
			// Converts the bearing: 0 gives (360+90)%360 = 90, 90 gives 0, 180 gives 270; -1 marks
			// a fix without bearing.
			freezeVerso+="_"+(loc.hasBearing()?(360-loc.getBearing()+90)%360:-1);
		}
	}

	@Override
	public void exitForError() {
		showDialog(DIALOG_EXIT_APP_FOR_ERROR);		
	}
	
	@Override
	public void updatePreferencesData() {
		impostazioni.updatePreferencesData();
	}

	/**
	 * Builds an insert-report request from the type, limit and SM values, the stored email and
	 * UDID, and the frozen location strings, then queues it.
	 */
	@Override
	public void nuovaPostazione(int tipo, int limite, int SM) {
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("command","pdi-insertPDI");
	    data.put("device_command","1");
	    data.put("email",prefs.getString("email", "---"));
	    data.put("UDID",prefs.getString("UDID", "---"));
	    data.put("type",String.valueOf(tipo));
	    data.put("limit",String.valueOf(limite));
	    data.put("SM",String.valueOf(SM));
	    // Relies on freezeLocations having run with at least one fix: with none the strings are
	    // empty and substring(1) throws, and if it never ran the fields are null.
	    data.put("lat",freezeLat.substring(1));
	    data.put("lng",freezeLng.substring(1));
	    data.put("velocity",freezeVelocity.substring(1));
	    data.put("accuracy",freezeAccuracy.substring(1));
	    data.put("verso",freezeVerso.substring(1));
	    data.put("idApp","15");
	    
	    addHttpRequest(data);
	}

	/**
	 * Queues a confirmation for an existing site, sending whether it still exists, its direction
	 * and SM.
	 */
	@Override
	public void confermaPostazione(Integer id_pdi, Integer verso, Integer exists, Integer SM) {
		HashMap<String, String> data = new HashMap<String, String>();
		
		// The sign of id_pdi picks the kind of site: -7 is sent as "D7" with the dynamic command,
		// 12 as "F12" with the fixed one, and 0 also counts as fixed.
		if(id_pdi < 0){
			data.put("command","pdi-confirmDynamicPDI");
		    data.put("id_pdi","D"+String.valueOf(-id_pdi));
		}else{
			data.put("command","pdi-confirmPDI");
		    data.put("id_pdi","F"+String.valueOf(id_pdi));
		}
		data.put("device_command","1");
		data.put("email",prefs.getString("email", "---"));
	    data.put("UDID",prefs.getString("UDID", "---"));
	    data.put("exists",String.valueOf(exists));
	    data.put("verso",String.valueOf(verso));
	    data.put("SM",String.valueOf(SM));
	    data.put("idApp","15");
	    
	    addHttpRequest(data);
	}
	
	/**
	 * Adds the request to the buffer and then sends every buffered entry that is not already in
	 * flight. Earlier requests that got no accepted answer are retried together with the new one.
	 * For example, if request 1 failed and request 2 is queued, both 1 and 2 go out now.
	 */
	public void addHttpRequest(HashMap<String, String> data){
		numeroRichiestaHttp++;
		httpBuffer.put(numeroRichiestaHttp, data);
		httpBufferLook.put(numeroRichiestaHttp, false);
		
		// The in-flight flag is set before execute, so a second call during this loop or before
		// the response does not send the entry again.
		for(Map.Entry<Integer, HashMap<String, String>> tmpEntry : httpBuffer.entrySet()){
			if(!httpBufferLook.get(tmpEntry.getKey())){
				httpBufferLook.put(tmpEntry.getKey(),true);	
			    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(tmpEntry.getKey(),tmpEntry.getValue(),Main.this);
			    asyncHttpRequest.execute("https://api.speedtrap.example/device");
			}
		}
	}
	
	/**
	 * Called by AsyncHttpRequest with the request number it was given; it clears the in-flight
	 * flag so the entry can be resent.
	 */
	@Override
	public void onResponse(Object response, int numeroRispostaHttp){
		httpBufferLook.put(numeroRispostaHttp, false);
		
		// Only an answer whose first character is 0, 1 or 2 removes the request; any other or
		// empty answer leaves it buffered for the next addHttpRequest to retry.
		if(response.toString().length() > 0 && (response.toString().substring(0, 1).equals("1") || response.toString().substring(0, 1).equals("0") || response.toString().substring(0, 1).equals("2"))){
			httpBuffer.remove(numeroRispostaHttp);
			httpBufferLook.remove(numeroRispostaHttp);
		}
		
	}

	/**
	 * Passes the social setting to the main fragment; the service is only told to refresh its own
	 * state and does not get the value.
	 */
	@Override
	public void activeSocialAutovelox(boolean value) {
		logWrite(TAG, "chiamo active social");
		if(principale!=null) principale.activeSocialAutovelox(value);
		if (mBoundService!=null) mBoundService.activeSocialAutovelox();
	}

	@Override
	public void getStatus() {
		if(mBoundService!=null)
			mBoundService.startGpsTracking();
	}

	// restituisce in forma esadecimale e minuscola il marshall del md5 della stringa passata
	public static final String md5(final String s) {
	    // Returns the lowercase hex of the MD5 of the string's bytes in the platform default
	    // charset; on NoSuchAlgorithmException it returns an empty string.
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads each byte to two hex digits, so 0x0a gives "0a" instead of "a" and 16 bytes
	            // always give 32 characters.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Static, so it can be called from any context: it sends one error report with the stack trace
	 * and device details.
	 */
	public static void errorReporting(String error,Exception stackTrace,Context context,String info){
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("command","user-errorReporting");
	    data.put("device_command","1");
	    data.put("applicationID","15");
	    data.put("error",error);
	    data.put("stackTrace",Log.getStackTraceString(stackTrace));
	    data.put("info",info);
	    // Any failure in this block, such as the version lookup, skips the fields that follow it,
	    // and the report is still sent with what was filled in.
	    try{
		    data.put("applicationVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		    data.put("device", Build.DEVICE);
		    data.put("OSVersion", Build.VERSION.RELEASE);
		    if(context != null)
		    	data.put("serial", Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
	    }catch(Exception e){}
	    
	    // Request number 0 and a null responder: this report bypasses the retry buffer, and its
	    // answer is not handled here.
	    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(0,data,null);
	    asyncHttpRequest.execute("https://api.speedtrap.example/device");
	    
	}

	/**
	 * Restarts CoreService with the current purchase flags as extras and records whether it runs
	 * in background mode. A foreground request is always applied. A background request is applied
	 * only when not already in background and background mode has been purchased; otherwise
	 * nothing changes.
	 */
	@Override
	public void startAutoveloxService(boolean background) {
		if(impostazioni == null || mBoundService == null){
			logWrite(TAG, "Errore, non posso andare in background, servizio non attivo");
		}
		// The foreground branch runs on every call, including refreshes, so the service always
		// gets the latest purchase extras.
		if(!background){
			isServiceInBackground = false;
			impostazioni.setBackground(false);
			
			Intent chiamaServiceIntent = new Intent(this,CoreService.class);
		
			chiamaServiceIntent.putExtra("speedcameras_en_plus_pack", acquistoPackPlus);
			chiamaServiceIntent.putExtra("speedcameras_en_premium_pack", acquistoPackPremium);
			chiamaServiceIntent.putExtra("speedcameras_en_facebook_subscription", abbonamentoFacebook);
			
			startService(chiamaServiceIntent);
			logWrite(TAG,"PROBLE BACK: vaiInBackground(): false");
		}else if(!isServiceInBackground && background){
			// Without the purchase, a background request is silently ignored; the menu item shows
			// a dialog before it gets here.
			if(isPurchasedBackground){
				isServiceInBackground = true;
				impostazioni.setBackground(true);
				
				Intent chiamaServiceIntent = new Intent(this,CoreService.class);
		
				chiamaServiceIntent.putExtra("speedcameras_en_plus_pack", acquistoPackPlus);
				chiamaServiceIntent.putExtra("speedcameras_en_premium_pack", acquistoPackPremium);
				chiamaServiceIntent.putExtra("speedcameras_en_facebook_subscription", abbonamentoFacebook);
				
				startService(chiamaServiceIntent);
				logWrite(TAG,"PROBLE BACK: vaiInBackground(); true");
				logWrite(TAG, "metto il servizio in background");
			}
			
			
		}
		
	}
	
	/**
	 * The order of the items matters: onPrepareOptionsMenu finds the background toggle at index 2.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
        MenuItem esci = menu.add(R.string.main_menu_esci);
        esci.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem _menuItem) {
                        showDialog(DIALOG_EXIT_APP);
                        return true;
                }
        });
        
        MenuItem preferenze = menu.add(R.string.main_menu_impostazioni);
        preferenze.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem _menuItem) {
                	
                	goTo(FRAGMENT_TAG_IMPOSTAZIONI, FRAGMENT_TAG_PRINCIPALE);
                	
                        return true;
                }
        });
        
	        // Toggles background mode, flipping the current state, only when it is purchased.
	        MenuItem inbackground = menu.add(R.string.main_menu_start_background);
	        inbackground.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                public boolean onMenuItemClick(MenuItem _menuItem) {
	                	if(isPurchasedBackground){
	                		startAutoveloxService(!isServiceInBackground);
	                	}else{
	                		showDialog(DIALOG_NOT_PURCHASED_ITEM_PREMIUM_NO_REDIRECT);
	                	}
	                	
	                        return true;
	                }
	        });
        
        return true;
	}

	/**
	 * Runs each time the menu opens, so the toggle's label follows isServiceInBackground.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		
		// Index 2 is the third item added in onCreateOptionsMenu; reordering those items would
		// retitle the wrong one.
		if(isServiceInBackground) menu.getItem(2).setTitle(R.string.main_menu_stop_background);
		else  menu.getItem(2).setTitle(R.string.main_menu_start_background);
		
		return true;
    }

	/**
	 * The activity caches the dialog built here for each id and shows it again on later showDialog
	 * calls. Ids without a case return null, so showDialog displays nothing for them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		logWrite(TAG, "SHOWDIALOG:  CREAZIONE DEL DIALOG: "+id);
		
		switch(id){
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createWarningSimpleDialog(R.string.dialog_cannot_connect_title,R.string.dialog_cannot_connect_message);
			break;
		case DIALOG_MARKET_CANNOT_CONNECT_ID:
			dialog = createWarningSimpleDialog(R.string.dialog_market_cannot_connect_title,R.string.dialog_market_cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createWarningBillingDialog(R.string.dialog_billing_not_supported_title,R.string.dialog_billing_not_supported_message);
			break;
		case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
			dialog = createWarningBillingDialog(R.string.dialog_subscriptions_not_supported_title,R.string.dialog_subscriptions_not_supported_message);
			break;
		case DIALOG_FACEBOOK_TEST_VERSION_FAILURE:
			dialog = createWarningSimpleDialog(R.string.dialog_subscriptions_facebook_failure_title,R.string.dialog_subscriptions_facebook_failure_message);
			break;
		case DIALOG_NOT_PURCHASED_ITEM_BASIC:
			AlertDialog.Builder builder	= new AlertDialog.Builder(this);
        	builder.setTitle(R.string.dialog_not_purchased_item_plus_title)
        			   .setIcon(android.R.drawable.stat_sys_warning)
        			   .setMessage(R.string.dialog_not_purchased_item_plus_message)
        			   .setCancelable(true)
        			   .setNegativeButton(getString(R.string.annulla), null)
        			   .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                   			public void onClick(DialogInterface dialog, int which) {
                   				goTo(FRAGMENT_TAG_ACQUISTI, FRAGMENT_TAG_IMPOSTAZIONI);
                   			}
            		});
        	dialog = builder.create();
			break;
		case DIALOG_NOT_PURCHASED_ITEM_PREMIUM:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        	builder2.setTitle(R.string.dialog_not_purchased_item_premium_title)
        			   .setIcon(android.R.drawable.stat_sys_warning)
        			   .setMessage(R.string.dialog_not_purchased_item_premium_message)
        			   .setCancelable(true)
        			   .setNegativeButton(getString(R.string.annulla), null)
        			   .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
		           			public void onClick(DialogInterface dialog, int which) {
		           				goTo(FRAGMENT_TAG_ACQUISTI,FRAGMENT_TAG_IMPOSTAZIONI);
		           			}
            		});
        	dialog = builder2.create();
			break;
		case DIALOG_NOT_PURCHASED_ITEM_PREMIUM_NO_REDIRECT:
			dialog = createWarningBillingDialog(R.string.dialog_not_purchased_item_premium_title,R.string.dialog_not_purchased_item_premium_message);
			break;
		case DIALOG_FACEBOOK_TEST_VERSION_NOT_AVAILABLE:
			dialog = createWarningSimpleDialog(R.string.dialog_subscriptions_facebook_not_available_title,R.string.dialog_subscriptions_facebook_not_available_message);
			break;
		case DIALOG_FACEBOOK_TEST_VERSION_EXPIRED:
			dialog = createWarningSimpleDialog(R.string.dialog_subscriptions_facebook_expire_title,R.string.dialog_subscriptions_facebook_expire_message);
			break;
		case DIALOG_ONLY_ONE_NATION:
			dialog = createWarningSimpleDialog(R.string.only_one_nation_dialog_title,R.string.only_one_nation_dialog_message);
			break;
		case DIALOG_EXIT_APP:
			AlertDialog.Builder builderExitApp = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener dialogExitAppClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The No button uses the same listener but matches no case, so it only
					// dismisses the dialog.
					switch (which){ 							    
				    case DialogInterface.BUTTON_POSITIVE: 
				    	// il servizio potrebbe non essere ancora collegato
				    	if(mBoundService != null)
				    		mBoundService.eliminaMantenimento();
				    	
				    	stopService(new Intent(Main.this, CoreService.class));

				    	// Both remote settings must parse as integers, and range must be non-zero,
				    	// or the modulo below throws.
				    	int appBrainRange = Integer.parseInt(AppBrain.getSettings().get(APPBRAIN_SETTING_NAME_RANGE, APPBRAIN_SETTING_DEFAULT_RANGE).trim());
           			 	int appBrainFirst = Integer.parseInt(AppBrain.getSettings().get(APPBRAIN_SETTING_NAME_FIRST, APPBRAIN_SETTING_DEFAULT_FIRST).trim());
           			 	logWrite(TAG, "range: "+appBrainRange+"first: "+appBrainFirst);
           			 	// With the defaults range 2 and first 0, an ad shows when the stored open
           			 	// count is 0, 2, 4 and so on, and never with the premium pack.
           			 	if((prefs.getInt("numero_aperture_da_v6", 0)%appBrainRange==appBrainFirst || APPBRAIN_DEBUG) && !isPurchasedNoAds){
           			 		AppBrain.getAds().showInterstitial(Main.this);
           			 	}
           			 	
               		 	finish();
               		 	break;
		    	     
				    }
				}};
				
			builderExitApp.setMessage(R.string.dialog_exit)
											.setPositiveButton(getString(R.string.yes), dialogExitAppClickListener)
									    	.setNegativeButton(getString(R.string.no), dialogExitAppClickListener);
				dialog = builderExitApp.create();
			
			break;
		case DIALOG_EXIT_APP_FOR_ERROR:
			DialogInterface.OnClickListener dialogExitAppErrorClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){ 							    
				    case DialogInterface.BUTTON_POSITIVE: 
				    	finish();
				};
			}};
			// Not cancelable, so the user can leave only through OK, which finishes the activity.
			AlertDialog.Builder builderExitAppError = new AlertDialog.Builder(this);
			builderExitAppError.setCancelable(false)
							   .setTitle(R.string.dialog_exit_for_error_title)
			   				   .setMessage(R.string.dialog_exit_for_error_message)
			   				   .setPositiveButton(R.string.ok, dialogExitAppErrorClickListener);
			
			dialog = builderExitAppError.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Warning dialog with an extra button that opens the billing help page in a browser.
	 */
	public Dialog createWarningBillingDialog(int titleId,int messageId){
		String helpUrl = getString(R.string.billing_help_url);
		// Fills in the locale: for English in the US, %lang% becomes "en" and %region% becomes
		// "us".
		if (helpUrl.contains("%lang%") || helpUrl.contains("%region%")){
			Locale locale = Locale.getDefault();
			helpUrl = helpUrl.replace("%lang%", locale.getLanguage().toLowerCase());
			helpUrl = helpUrl.replace("%region%", locale.getCountry().toLowerCase());
		}
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
			   .setIcon(android.R.drawable.stat_sys_warning)
			   .setMessage(messageId)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok, null)
			   .setNegativeButton(R.string.billing_info, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// start help activity
				    	Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				    	startActivity(intent);
				    }
			   });
		return builder.create();
	}
	
	
	/**
	 * Plain warning that cannot be dismissed with Back; only OK closes it.
	 */
	public Dialog createWarningSimpleDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(titleId)
			   .setIcon(android.R.drawable.stat_sys_warning)
			   .setMessage(messageId)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	
	/**
	 * Reads the remaining seconds of each subscription from the database, once per session unless
	 * forced. It then pushes the flags to the screens named by TAG, or to all of them when TAG is
	 * null. The parameter TAG hides the field of the same name, so the log calls here use the
	 * caller's tag.
	 */
	@Override
	public void richiediAggiornamentoSituazioneAcquisti(boolean force,String TAG){
		
		if(TAG!=null){
			logWrite(TAG, "Aggiorno situazione acquisti da parte di: "+TAG);
		}else{
			logWrite(TAG, "Aggiorno situazione acquisti generale");
		}
		
		// The database is skipped once it has been read; after a new purchase, callers must pass
		// force to see the change.
		if (!situazioneAcquistiAggiornata || force){
			//purchase portion
			numeroSecondiProvaRimanentiFacebook = mDbPurchaseAdapter.isItemPurchased("speedcameras_en_facebook_subscription", DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK);
			numeroSecondiProvaRimanentiAbbBasic = mDbPurchaseAdapter.isItemPurchased("speedcameras_en_plus_pack", DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO);
			numeroSecondiProvaRimanentiAbbPremium = mDbPurchaseAdapter.isItemPurchased("speedcameras_en_premium_pack", DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO);
			acquistoPackPlus = (numeroSecondiProvaRimanentiAbbBasic > 0);
			acquistoPackPremium = (numeroSecondiProvaRimanentiAbbPremium > 0);
			abbonamentoFacebook = (numeroSecondiProvaRimanentiFacebook > 0);
			
			if((numeroSecondiProvaRimanentiFacebook > 0) && (numeroSecondiProvaRimanentiFacebook < DbPurchaseAdapter.NUMERO_SECONDI_ALLA_FINE_PER_WARNING_FACEBOOK)){
				logWrite(TAG, "Il tuo periodo di prova facebook sta per scadere. Mancano  giorni alla fine ..sec:"+numeroSecondiProvaRimanentiFacebook);
			}
			
			// The expiry dialog is shown only once per install: the facebook_expired flag is saved
			// as soon as it is shown.
			if((numeroSecondiProvaRimanentiFacebook == DbPurchaseAdapter.ABBONAMENTO_SCADUTO) && !prefs.getBoolean("facebook_expired", false)){
				logWrite(TAG, "Il tuo periodo di prova facebook \u00e8 scaduto");
				showDialog(DIALOG_FACEBOOK_TEST_VERSION_EXPIRED);
				prefs.edit().putBoolean("facebook_expired", true).commit();
			}
			
			if((numeroSecondiProvaRimanentiAbbBasic > 0) && (numeroSecondiProvaRimanentiAbbBasic < DbPurchaseAdapter.NUMERO_SECONDI_ALLA_FINE_PER_WARNING_ABBONAMENTO) ||
					(numeroSecondiProvaRimanentiAbbPremium > 0) && (numeroSecondiProvaRimanentiAbbPremium < DbPurchaseAdapter.NUMERO_SECONDI_ALLA_FINE_PER_WARNING_ABBONAMENTO)){
				logWrite(TAG, "Il tuo periodo di abbonamento \u00e8 scaduto. Affrettati a rinnovarlo. per vedere la situazione degli acquisti vai su gestione abbonamenti, se lo hai gi\u00e0 fatto fai un restoretransaction ");
			}
			
			if(numeroSecondiProvaRimanentiAbbBasic == DbPurchaseAdapter.ABBONAMENTO_SCADUTO || numeroSecondiProvaRimanentiAbbBasic == DbPurchaseAdapter.ABBONAMENTO_SCADUTO){
				logWrite(TAG, "");
			}
			
			logWrite(TAG, "numero di secondi rimanenti facebook: "+numeroSecondiProvaRimanentiFacebook);
			
			// Set only after all three values have been read, so a later unforced call reuses
			// these exact results.
			situazioneAcquistiAggiornata = true;
			logWrite(TAG, "Fine lettura situazione acquisti dal db. I valori risultano: abbonamento premium="+acquistoPackPremium+" abbo basic="+acquistoPackPlus+"facebook"+abbonamentoFacebook);
		}
		// Refreshing the service restarts it with the stored background preference and the new
		// purchase extras.
		if((TAG == null || TAG.equals(CoreService.TAG)) && mBoundService != null){
			logWrite(TAG, "Aggiorno situazione acquisti su servizio");
			startAutoveloxService(prefs.getBoolean("background", false));
		}
		// Ads are hidden only with the premium pack, and each fragment is updated only once its
		// view exists.
		if(TAG == null || TAG.equals(Principale.TAG)){
			if(principale != null && principale.isFragmentViewCreated()){
				logWrite(TAG, "Aggiorno situazione acquisti su principale");
				if(acquistoPackPremium){
					principale.setAdsVisible(false);
				}else{
					principale.setAdsVisible(true);
				}
			}
		}
		if(TAG == null || TAG.equals(Impostazioni.TAG)){
			if(impostazioni != null && impostazioni.isFragmentViewCreated()){
				logWrite(TAG, "Aggiorno situazione acquisti su impostazioni");
				impostazioni.aggiornaSituazioneAcquisti( acquistoPackPlus,acquistoPackPremium,abbonamentoFacebook);
				if(acquistoPackPremium){
					impostazioni.setAdsVisible(false);
				}else{
					impostazioni.setAdsVisible(true);
				}
			}
		}
		if(TAG == null || TAG.equals("BillingFragment")){
			if(billing != null && billing.isFragmentViewCreated()){
				logWrite(TAG, "Aggiorno situazione acquisti su billing");
				billing.aggiornaSituazioneAcquisti(acquistoPackPlus,acquistoPackPremium,abbonamentoFacebook,numeroSecondiProvaRimanentiFacebook);
			}
		}
		// These are recomputed on every call, even a cached one. They are set after the service
		// call above, so startAutoveloxService in the same call still sees the previous value of
		// isPurchasedBackground.
		if(acquistoPackPremium || abbonamentoFacebook){
			isPurchasedBackground = true;
		}else{
			isPurchasedBackground = false;
		}
		if(acquistoPackPremium){
			isPurchasedNoAds = true;
		}else{
			isPurchasedNoAds = false;
		}
	}

	/**
	 * Asks the purchase adapter to print its order records.
	 */
	@Override
	public void stampaOrdini() {
		mDbPurchaseAdapter.stampaSituazioneOrdini();
	}
	
	/**
	 * Authorizes with Facebook and, once authorized, opens a feed dialog to post the app's
	 * message. SampleDialogListener takes over after the post. Authorization errors and
	 * cancellation are ignored, with no message to the user.
	 */
	@Override
	public void chiamaFacebook() {
			
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        /*Associate a SSO session listener to see the result*/
        mFacebook.authorize(this,
                new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                    	
                		// The token just granted is passed with the feed parameters taken from the
                		// string resources.
                		String token = mFacebook.getAccessToken(); 
                		
                		Bundle parameters = new Bundle();
                		parameters.putString("access_token", token);
                		parameters.putString(	"message", getString(R.string.facebook_post_description));
                		parameters.putString(	"name",   getString(R.string.facebook_post_name));
                		parameters.putString(	"link",  getString(R.string.facebook_post_link));
                		parameters.putString(	"caption", getString(R.string.facebook_post_caption));
                		parameters.putString(	"description", getString(R.string.facebook_post_description));
                		parameters.putString(	"picture", getString(R.string.facebook_post_picture));
                	
                		mFacebook.dialog(Main.this, "feed", parameters, new SampleDialogListener());
                    }

                    @Override
                    public void onFacebookError(FacebookError error) {}

                    @Override
                    public void onError(DialogError e) {}

                    @Override
                    public void onCancel() {}
             });
	
	}
	
	/**
	 * Forwards every result to the Facebook session; the authorization started in chiamaFacebook
	 * finishes only through this callback.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data); 
      logWrite(TAG, "onActivity result.. \u00e8 facebook?? credo di si...");
      if (mFacebook != null){
    	  
    	  mFacebook.authorizeCallback(requestCode, resultCode, data);
      }
      
    }
	
	/**
	 * Also warns the user: when there is no connected or connecting network, the cannot-connect
	 * dialog is shown before false is returned.
	 */
	@Override
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
        if(!ret)
        	showDialog(DIALOG_CANNOT_CONNECT_ID);
        
        return ret;
    }
	
	/**
	 * Fetches the latest published app version number, saves it as ultima_versione_app and tells
	 * the billing screen to recheck it. A one-shot request outside the retry buffer, so a failure
	 * is not retried.
	 */
	private void getLastApplicationVersion() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "user-getLastApplicationVersion");
	    data.put("device_command", "1");
	    data.put("idApp", "16");
	    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(0,data,new AsyncResponder(){
			public void onResponse(Object response, int type){
				logWrite(TAG, "risposta del server"+response);
				
				
				int ultimaVersione = 0;
				boolean errorInResponse = false;
				try{
					ultimaVersione = Integer.parseInt(response.toString().trim());
				}catch (NumberFormatException e){
					errorInResponse = true;
				}
				// A non-numeric or empty answer keeps the previously stored version.
				if(errorInResponse || response.toString().length()<=0){
					logWrite(TAG, "getLastApplicationVersion: errore");
				}else{
					prefs.edit().putInt("ultima_versione_app", ultimaVersione).commit();
				}
		    	
		    	// Any exception from the billing check is swallowed, so a failed check does not
		    	// stop the callback.
		    	if(billing != null && billing.isFragmentViewCreated()){
		    		try{
		    			billing.verificaUltimaVersioneApp();
		    		}catch(Exception e){
		    			
		    		}
		    	}
			}
		});
	    asyncHttpRequest.execute("https://ads.speedtrap.example/device");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
	}
	
	/**
	 * Handles the end of the feed dialog: after a successful post it fetches the user's Facebook
	 * id and username, registers the trial with the server and stores the start date the server
	 * returns.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		   
	    
	    public void onComplete(Bundle values) {
	        final String postId = values.getString("post_id");
	        // post_id is present only when the post was published; without it the user just sees
	        // the not-posted toast.
	        if (postId != null) {
	        	logWrite(TAG, "POSTATO");
	        	
	        	 Toast.makeText(Main.this, R.string.facebook_toast_postato_su_facebook , Toast.LENGTH_LONG).show();
	        	
	        	asyncRunner = new AsyncFacebookRunner(mFacebook);
				// The "me" request returns the user's profile as JSON; the logout call below runs
				// in the same callback even when parsing it fails.
				asyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {
					
					public void onMalformedURLException(MalformedURLException e, Object state) {
					}

					public void onIOException(IOException e, Object state) {
					}

					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
					}

					@Override
					public void onComplete(String response, Object state) {
						
						logWrite(TAG, "DATI UTENTE:"+response);
						try {
						// getString throws JSONException when id or username is missing, and then
						// no registration is sent.
						JSONObject me=new JSONObject(response);
						final String id = me.getString("id");
						final String userName = me.getString("username");
						
						HashMap<String, String> data = new HashMap<String,String>();
					    data.put("command", "user-facebookTestVersionReg");
					    data.put("device_command", "1");
					    data.put("UDID", prefs.getString("UDID", ""));
					    data.put("os", "2");
					    data.put("osVersion", Build.VERSION.RELEASE);
					    data.put("facebookId", id);
					    data.put("username", userName);
					    data.put("idApp", "15");
					    
					    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(0,data,new AsyncResponder(){
							public void onResponse(Object response, int type){
								logWrite(TAG, "risposta del server"+response);
								
								
								long dataInizioServer = 0;
								boolean errorInResponse = false;
								try{
									// The server answers with the trial start as a Unix timestamp
									// in seconds.
									dataInizioServer = Long.parseLong(response.toString().trim());
								}catch (NumberFormatException e){
									errorInResponse = true;
								}
								logWrite(TAG, "vi \u00e8 errore?"+errorInResponse);
								// Values below 10, empty answers and non-numeric answers all mean
								// the trial cannot be granted.
								if(errorInResponse || response.toString().length()==0 || dataInizioServer < 10){
									showDialog(DIALOG_FACEBOOK_TEST_VERSION_NOT_AVAILABLE);
									logWrite(TAG, "visualizzo il dialog");
								}else{
									logWrite(TAG, "Per la registrazione facebook non sono in errore");
									long nowTimestamp = System.currentTimeMillis()/1000;
									logWrite(TAG, "data attuale: "+nowTimestamp +"data server: "+dataInizioServer);
									// With validity V and tolerance T, the start is accepted if
									// now minus start is less than V+T and it is less than T
									// seconds in the future. For example, a start exactly V+T
									// seconds ago is rejected.
									if(((nowTimestamp - dataInizioServer) < (DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK + DbPurchaseAdapter.NUMERO_SECONDI_TOLLERANZA))
											&& (dataInizioServer < (DbPurchaseAdapter.NUMERO_SECONDI_TOLLERANZA+nowTimestamp))){
										
										mDbPurchaseAdapter.insertFacebookVersion(dataInizioServer);
										
										// Forced refresh with a null tag, so the new trial reaches
										// the service and every screen right away.
										richiediAggiornamentoSituazioneAcquisti(true, null);
										
										logWrite(TAG, "inserisco i dati di facebook nel db");
										
									}else{
										showDialog(DIALOG_FACEBOOK_TEST_VERSION_FAILURE);
										logWrite(TAG, "non puoi bello mi!!");
									}
								}
					    	}
					    });
					    asyncHttpRequest.execute("https://ads.speedtrap.example/device");
					    
					} catch (JSONException e) {
						e.printStackTrace();
					}
			
		 	    // Logs out of Facebook once the profile answer is handled; the registration
		 	    // request above is already under way.
		 	    asyncRunner.logout(Main.this,new AsyncFacebookRunner.RequestListener() {

					public void onComplete(String response, Object state) {
					}

					public void onIOException(IOException e, Object state) {
					}

					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
					}

					public void onMalformedURLException(MalformedURLException e,
							Object state) {
					}

					public void onFacebookError(FacebookError e, Object state) {
					}
	 			});
	        	
				}

				public void onFacebookError(FacebookError e, Object state) {
				}
			});
	        	
	        } else {
	        	 // Shown when the feed dialog ended without a post id, for example when the user
	        	 // closed it without posting.
	        	 Toast.makeText(Main.this, R.string.facebook_toast_non_postato_su_facebook , Toast.LENGTH_LONG).show();
	        }
	    }
	}

}
