/*
 * Tracks the device position and warns the driver about nearby speed-camera points through UI
 * messages, notifications and sound sequences. The GPS and network providers feed myLocListener;
 * each accepted location updates speed, heading and the shared latitudine/longitudine, then checks
 * every known point with chekPostazione and signals the first relevant one. Points come from the
 * encrypted database (TIMERIDCARICAPUNTI) and, when the social option is on, from an HTTP request
 * (TIMERIDCARICAPUNTIHTTP) answered in onResponse; a third timer repeats the over-limit warning.
 * onCreate must run first to build the timers and preferences, and onStartCommand sets the
 * purchase flags and foreground state before calling startGpsTracking. Clients bind through
 * LocalBinder and call setReceiver to get the UI messages.
 */
package com.zenlelor.speedcameras_en;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.zenlelor.speedcameras_en.fragments.Impostazioni;
import com.zenlelor.speedcameras_en.fragments.Principale;
import com.zenlelor.speedcameras_en.util.AsyncHttpRequest;
import com.zenlelor.speedcameras_en.util.AsyncResponder;
import com.zenlelor.speedcameras_en.util.CryptoDbAdapter;
import com.zenlelor.speedcameras_en.util.MyTimer;
import com.zenlelor.speedcameras_en.util.MyTimerListener;
import com.zenlelor.speedcameras_en.util.SequenzaSuoni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * Core service will track user location and notify user about 
 * cameras by playing sounds and updating the UI.
 */
public class CoreService extends Service implements MyTimerListener, AsyncResponder {
	/**
	 * Obtained and opened in onCreate; if that throws, serviceOnCreateError is set and neither the
	 * timers nor onDestroy touch the adapter again.
	 */
	private CryptoDbAdapter dbAdapter;

	public static String TAG = "service";
	/**
	 * Points loaded from the database near the last position; the whole list is replaced on every
	 * database timer tick.
	 */
	ArrayList<Postazione> postazioni;
	/**
	 * Points from the HTTP answer, all with id <= 0; emptied when the social option is turned off
	 * or a new answer starting with 1 or 2 arrives.
	 */
	ArrayList<Postazione> postazioniHttp;
	/**
	 * Rebuilt on every scanned location and sorted with PostazioneComparator; element 0 is the
	 * only point that visualizzaSegnalazione signals.
	 */
	ArrayList<Postazione> postazioniRilevanti;
	/**
	 * Raw sound resource played on each warning tick, or 0 when the "suono" preference is off.
	 */
	private int soundWarningSuono;

	SequenzaSuoni suonoWarning; //suono di avviso di velocita superata durante l'avviso di una postazioni
	SequenzaSuoni suonoSegnalazione; //suono di segnalazione di una postazione da proprio

	private Location tempLocation;

	/**
	 * Both hold km/h or mph according to the "isInKmH" preference; velocita is -1 when the last
	 * accepted location had no speed.
	 */
	private double velocita = 0, velocita2 = 0;
	/**
	 * Heading as a math angle (0 = east, counterclockwise) in [0, 360), or -1 when unknown.
	 */
	private float verso = -1;
	/**
	 * Locations whose accuracy radius is larger than this many meters are ignored completely.
	 */
	private int MIN_ACCURACY = 500;
	private double latitudine, longitudine;
	private float verso2 = -1;
	private Location lastLoc;
	/**
	 * Count of locations with speed since the last resetVel, used as n in the running average.
	 */
	private int locationNumber;
	/**
	 * velMedia is a running mean: with mean 50 over n = 2, a third sample of 80 gives (50*2 +
	 * 80)/3 = 60.
	 */
	private float velMedia, velMax;
	/**
	 * Fixed window of ten locations, seeded with one shared empty Location; each accepted location
	 * removes index 0 and appends, so the size always stays ten.
	 */
	private ArrayList<Location> tenLocation;
	/**
	 * Stays null until setReceiver; until then sendToUI drops every message.
	 */
	ResultReceiver receiver = null;
	/**
	 * Shared by startForeground and updateBackgroundNotification, so each update replaces the
	 * foreground notification instead of adding one.
	 */
	private int myServiceForegroundID = 1234;

	private LocationManager lm;
	/**
	 * Keeps startGpsTracking, which runs on every onStartCommand, from registering the same
	 * listeners twice.
	 */
	private boolean listenersRegistrati  =false;
	
	/**
	 * Recomputed only on satellite status events: true when the last location callback arrived
	 * less than 3 seconds earlier.
	 */
	boolean isGPSFix = false;
	// Time of the last location update.
	long mLastLocationMillis = 0;

	/**
	 * Reused field; a new Bundle is assigned before each send so a bundle already handed to the
	 * receiver is not changed.
	 */
	private Bundle genericBundle;

	private MyTimer myTimer, myTimerHttp;
	private MyTimer soundWarningTimer;
	/**
	 * Timer ids told apart in onMyTimeSignal.
	 */
	public static final int TIMERIDCARICAPUNTI=1;
	public static final int TIMERIDCARICAPUNTIHTTP=2;
	public static final int TIMERIDWARNINGSOUND=3;

	/**
	 * Id and type of the last point signaled; the id is not cleared when the zone is left, so the
	 * same point entered again stays silent.
	 */
	private int idPostazioneCorrente=0, tipoPostazioneCorrente=0;
	/**
	 * True while the previous scan found a relevant point; meanwhile the search radius and angle
	 * keep the values chosen on entry.
	 */
	private boolean haPostazioneCorrente=false;
	/**
	 * Half-width in degrees of the forward cone and its radius in meters, or yards in mph mode;
	 * both are reset by speed band before each new search.
	 */
	private int angoloRicerca=20, distanzaRicerca=200;
	/**
	 * Counter for outgoing HTTP requests; onResponse accepts only answers numbered above the last
	 * accepted one, so a late reply to an older request cannot replace a newer list.
	 */
	private int numeroRichiestaPostazioniHttp=0;
	private int ultimoNumeroRispostaPostazioniHttp=0;
	
	private SharedPreferences prefs;
	
	/**
	 * Mirrors the "socialv3" preference and decides whether the HTTP timer may run.
	 */
	private boolean socialAutovelox=false;
	
	//flag di errore nell' apertura del database
	private boolean serviceOnCreateError;
	
	/**
	 * Set at the end of every onStartCommand and never cleared here; a keep-alive intent arriving
	 * while it is true returns early.
	 */
	boolean servizioAttivo=false;
	//intent per il mantenimento
	int PERIODO_MANTENIMENTO=120; //ogni PERIODO_MANTENIMENTO secondi
	/**
	 * Same request code in onStartCommand and eliminaMantenimento, so both refer to one alarm
	 * PendingIntent.
	 */
	int ID_PENDING_INTENT_MANTENIMENTO=0;
	
	/**
	 * Rereads "socialv3": when on, starts the HTTP timer at once (delay 0) if it is idle; when
	 * off, stops it and empties postazioniHttp so the next scan no longer checks social points.
	 */
	public void activeSocialAutovelox(){
		boolean newValue=prefs.getBoolean("socialv3", false);
		logWrite(TAG, "ACTIVE SOCIAL AUTOVELOX:" +newValue);
		if(newValue){
			socialAutovelox=newValue;
			if(!myTimerHttp.isStarted()){
				myTimerHttp.start(0, HTTPSCANNINGINTERVAL);					
			}

		}else{
			socialAutovelox=newValue;
			if(myTimerHttp.isStarted()){
				myTimerHttp.stop();					
			}
			postazioniHttp=new ArrayList<Postazione>();
		}
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		logWrite(TAG, "ON CREATE");

		// A single empty Location fills all ten slots; real locations replace them one by one.
		Location el = new Location("");
		tenLocation = new ArrayList<Location>(Arrays.asList(el, el, el, el, el, el, el, el, el, el));

		suonoWarning=new SequenzaSuoni(this);
		suonoSegnalazione=new SequenzaSuoni(this);

		// init preferences
		prefs = getSharedPreferences("AutoveloxPref", 0);
		
		
		try{	
			// Defaults to true, so the first run passes "first opening" to getInstance; any
			// failure below sets it back to true for the next start.
			boolean prima=prefs.getBoolean("primaaperturadbv3", true);		
			logWrite(TAG, "cerco di aprire il db");
			dbAdapter = CryptoDbAdapter.getInstance(this, prima);		
			dbAdapter.open();				
			// A failed open without an exception is only logged; serviceOnCreateError stays false
			// and the database timer later tries open() again.
			if(!dbAdapter.isOpen()){
				logWrite(TAG, "errore nell'apertura del db");
			}
			

			logWrite(TAG, "metto prima apertura a false");
			prefs.edit().putBoolean("primaaperturadbv3", false).commit();
		}catch (Exception e) {			
			Main.errorReporting("generic sqlcipher error",e, this, "");

			logWrite(TAG, "errore nell'apertura del db metto prima apertura a true");
			prefs.edit().putBoolean("primaaperturadbv3", true).commit();	

			// Blocks all timer work and the close in onDestroy; setReceiver reports it to the UI
			// once a receiver exists.
			serviceOnCreateError=true;			
		}			
		locationNumber=0;
		velMedia=0;velMax=0;
		velocita=0;velocita2=0;
		verso=-1;
		latitudine=0;
		longitudine=0;
		verso2=-1;
		

		// init objs
		postazioni=new ArrayList<Postazione>();
		postazioniHttp=new ArrayList<Postazione>();


		// Timers are only created here; the first accepted location starts the database and HTTP
		// timers.
		myTimer=new MyTimer(TIMERIDCARICAPUNTI);
		myTimer.addListener(this);

		myTimerHttp=new MyTimer(TIMERIDCARICAPUNTIHTTP);	
		myTimerHttp.addListener(this);
		
		soundWarningTimer=new MyTimer(TIMERIDWARNINGSOUND);	
		soundWarningTimer.addListener(this);
		// Only read here; the HTTP timer starts later with the database timer or through
		// activeSocialAutovelox.
		socialAutovelox = prefs.getBoolean("socialv3", false);
	}
	
	/**
	 * The first HTTP request is delayed this many milliseconds after the database timer starts at
	 * 0.
	 */
	public static final int SCANNINGDELAY=500;
	//aggiornamt database posizioni ogni minuto
	public static final int SCANNINGINTERVAL=60000;
	//aggiornamento postazioni Http ogni due minuti
	public static final int HTTPSCANNINGINTERVAL=120000;
	
	/**
	 * Period of the repeated over-limit beep and UI animation.
	 */
	public static final int SOUNWARNINGINTERVAL=1000;

	/**
	 * Sets the receiver of the UI updates.
	 * @param res receiver of the UI updates
	 */
	public void setReceiver(ResultReceiver res){
		// An error found in onCreate could not be sent then because no receiver existed yet, so it
		// is sent here.
		receiver = res;
		logWrite(TAG, "SETRECEIVER");
		if (serviceOnCreateError){
			sendToUI(Principale.MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
		}
	}	

	/**
	 * initializes gps listeners
	 */
	public void startGpsTracking(){
		logWrite(TAG, "SERVICE - START GPS TRACKING");
		// Nothing is registered while the GPS provider is off; the UI is told instead and the next
		// onStartCommand tries again.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (!listenersRegistrati){
				lm.addGpsStatusListener(gpsStatusListener);
				// GPS and network updates go to the same listener with no time or distance
				// threshold; network locations are scanned too if they meet MIN_ACCURACY.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocListener);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocListener);
				listenersRegistrati = true;
			}
			// Runs on every call so the background notification and UI show the current signal
			// state at once.
			checkFix();		       
		}else
		{			
			sendToUI(Principale.MSG_GPS_NON_ATTIVO, Bundle.EMPTY);
		}
	}

	/**
	 * Without a signal all three timers are stopped; the next accepted location restarts the
	 * database and HTTP timers and visualizzaSegnalazione restarts the warning timer.
	 */
	private void checkFix(){
		if (isGPSFix) {
			if (backgroundState)
				updateBackgroundNotification(getString(R.string.notification_background_content_tutto_ok)
						,R.drawable.notificabackverde,Color.GREEN);
		} else {
			sendToUI(Principale.MSG_RICERCA_SEGNALE, Bundle.EMPTY);
			if (myTimer.isStarted()){
				myTimer.stop();				
			}
			if (myTimerHttp.isStarted()){
				myTimerHttp.stop();				
			}
			if (soundWarningTimer.isStarted()){
				soundWarningTimer.stop();				
			}
			//LA STESSA CESSA QUANDO LA NOTIFICA VIENE CLICKATA
			if (backgroundState)
				updateBackgroundNotification(getString(R.string.notification_background_content_ricerca_gps)
						,R.drawable.notificabackrossa,Color.RED);
		}

	}

	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {

			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Stays false until the first accepted location sets lastLoc. Example: a callback
				// 2.5 s before the event keeps the signal, one 3.1 s before loses it.
				if (lastLoc != null)
					isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;	             
				checkFix();
				break;
			}
		}
	};

	private LocationListener myLocListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {
			// Stamped before the accuracy check, so even rejected inaccurate locations count as
			// recent signal for isGPSFix.
			mLastLocationMillis = SystemClock.elapsedRealtime();
			if (loc != null) {
				// Accuracy equal to MIN_ACCURACY still passes; only larger values are rejected.
				if (!(loc.getAccuracy() > MIN_ACCURACY)) {
					// Save last GPS state						    	   
					tenLocation.remove(0);
					tenLocation.add(loc);

					if (loc.hasSpeed()) {
						// m/s to km/h; 25 m/s gives 90 km/h, which in mph mode (the default when
						// "isInKmH" is absent) becomes 90/1.609344 ≈ 55.9.
						velocita = loc.getSpeed() * 3.6;//km/h
						//in caso le impostazioni desiderino le mph fare una conversione
						if(!prefs.getBoolean("isInKmH", false)){
							velocita=velocita/1.6093440055847168;
						}
						locationNumber++;
						// Only locations that carry a speed enter the mean and maximum.
						velMedia=(float) (((velMedia) * (locationNumber - 1) + velocita) / locationNumber);
						velMax =(float) Math.max(velocita,velMax);
						// send data to fragment
						genericBundle = new Bundle();
						genericBundle.putString("vel_istantanea", String.valueOf(Math.round(velocita)));
						genericBundle.putString("vel_max", String.valueOf(Math.round(velMax)));
						//arrotondamento a una cifra decimale
						genericBundle.putString("vel_media", String.valueOf((Math.round(velMedia*10.0)/10.0)));
						sendToUI(Principale.MSG_SET_VELOCITA, genericBundle);
					}else{
						// A speed of -1 is below 5, so chekPostazione then accepts any point
						// within the radius whatever its direction.
						velocita=-1;		
						sendToUI(Principale.MSG_SET_VELOCITA_TO_NULL, Bundle.EMPTY);
					}
					if (loc.hasBearing()) {
						verso = loc.getBearing();
						// Compass bearing to math angle: north 0 gives (360+90)%360 = 90, east 90
						// gives 0, west 270 gives 180.
						verso = (360 - verso + 90) % 360;
					} else
						verso = -1;
					
					if (lastLoc != null) {
						verso2 = lastLoc.bearingTo(loc);
						verso2 = (360 - verso2 + 90) % 360;
						// Speed estimated from the distance and time between the previous and the
						// current accepted location; with equal timestamps the double division
						// gives infinity or NaN, not an exception.
						velocita2 = loc.distanceTo(lastLoc) / (double)((loc.getTime() - lastLoc.getTime())*1000)*3.6;
						//in caso le impostazioni desiderino le mph fare una conversione
						if(!prefs.getBoolean("isInKmH", false)){
							velocita2=velocita2/1.6093440055847168;
						}
					}

					latitudine = loc.getLatitude();
					longitudine= loc.getLongitude();
					// Updated after the bearingTo and distanceTo calls above, so they compare with
					// the previous location.
					lastLoc = loc;

					// The first accepted location only starts the timers in the else branch;
					// scanning begins with the next one, and postazioni stays empty until the
					// first database tick.
					if(myTimer.isStarted()){
						if(!haPostazioneCorrente){
							//in caso le impostazioni desiderino le mph fare una conversione
							if(!prefs.getBoolean("isInKmH", false))
								velocita=velocita*1.6093440055847168;
							
							if(velocita<30){
								distanzaRicerca=100;
								angoloRicerca=90;							
							}else if(velocita>=30 && velocita<70){
								distanzaRicerca=250;
								angoloRicerca=80;							
							}else if(velocita>=70 && velocita<110){
								distanzaRicerca=400;
								angoloRicerca=55;							
							}else if(velocita>=110 && velocita<140){
								distanzaRicerca=600;
								angoloRicerca=35;							
							}else if(velocita>=140){
								distanzaRicerca=750;
								angoloRicerca=30;							
							}
							
							//in caso le impostazioni desiderino le mph fare una conversione
							if(!prefs.getBoolean("isInKmH", false)){
								velocita=velocita/1.6093440055847168;
								// Point distances at the loop below are converted to yards the
								// same way, so the radius check compares like units.
								distanzaRicerca=(int)(distanzaRicerca/0.9144f);
							}
						}

						//controllo tutte le postazioni per vedere se bisogna segnalarne qualcuna
						postazioniRilevanti=new ArrayList<Postazione>();

						// HTTP points come first, then database points, in a new list; each scan
						// writes distanza and angolazione into the shared point objects.
						ArrayList<Postazione> arrayListToVerify=new ArrayList<Postazione>(postazioniHttp);						
						arrayListToVerify.addAll(postazioni);					    
						for (Postazione postazione : arrayListToVerify) {
							tempLocation = new Location("");
							tempLocation.setLatitude(postazione.latitudine);
							tempLocation.setLongitude(postazione.longitudine);
							postazione.distanza=(int)loc.distanceTo(tempLocation);	
							//in caso le impostazioni desiderino le mph fare una conversione
							if(!prefs.getBoolean("isInKmH", false))
								postazione.distanza=(int)(postazione.distanza /0.9144f);
							
							postazione.angolazione=(360 - loc.bearingTo(tempLocation) + 90) % 360;									

							if (chekPostazione(postazione)) {
								postazioniRilevanti.add(postazione);
							}                             
						}

						Collections.sort(postazioniRilevanti, new PostazioneComparator());

						// Empty list means the zone was left or no point is near.
						if (postazioniRilevanti.isEmpty()){
							
							//se siamo usciti dalla zona
							if(haPostazioneCorrente){
								// A confirmation request goes out on leaving any point except
								// dangerous zones and mobile cameras with a positive id. Example:
								// a mobile camera with id 42 asks nothing; one with id -7 from
								// HTTP does.
								if(tipoPostazioneCorrente!=Impostazioni.ZONE_PERICOLOSE_ID){
									if(tipoPostazioneCorrente!=Impostazioni.AUTOVELOX_MOBILI_ID || idPostazioneCorrente<=0){
										richiediConferma();								
									}	
								}
								
								
								// resetVel is armed in visualizzaSegnalazione and consumed once
								// here on leaving the zone, only while the "resetvel" preference
								// (default true) is on.
								if(prefs.getBoolean("resetvel", true) && resetVel){
									resetVel=false;
									resetVel();
								}
							}
							haPostazioneCorrente=false;
							if(soundWarningTimer.isStarted()){
								soundWarningTimer.stop();
							}			
							sendToUI(Principale.MSG_SCANSIONE, Bundle.EMPTY);
						} else {	
							haPostazioneCorrente=true;												
							visualizzaSegnalazione();						
						}
					}else{
						// Database timer starts immediately; the HTTP timer follows after
						// SCANNINGDELAY only when the social option is on.
						myTimer.start(0,SCANNINGINTERVAL);
						if(!myTimerHttp.isStarted() && socialAutovelox){
							myTimerHttp.start(SCANNINGDELAY,HTTPSCANNINGINTERVAL);				
						}	
					}

				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Armed on reaching a tutor start, Celeritas or Vergilius point closer than
	 * minDistanzaResetVel, in the same units as distanza.
	 */
	private boolean resetVel=false; //auto reset della velocità quando si enta in una postazione dove c'e una tratto costante
	private int minDistanzaResetVel=80;
	
	/**
	 * All false until onStartCommand reads the purchase extras; chekPostazione and the voice check
	 * read them.
	 */
	private boolean isPurchasedAutoveloxMobili=false;
	private boolean isPurchasedZonePericolose=false;
	private boolean isPurchasedSorpassometri=false;
	private boolean isPurchasedBoxSemipermanenti=false;
	private boolean isPurchasedVoce=false;

	private final IBinder mBinder = new LocalBinder();
	
	//METODO CHE VIENE CHIAMATO QUANDO ESPLICITAMENTE VIENE INVIATO UN MESSAGGIO AL SERVIZIO 
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		logWrite(TAG, "onstartcommand");
		
		//solo apertura diretta
		if(intent!=null){
			
			//leggo se l'utente ha acquistato le funzionalità plus
			boolean isPlus=intent.getExtras().getBoolean("speedcameras_en_plus_pack");	
			boolean isPremium=intent.getExtras().getBoolean("speedcameras_en_premium_pack");		
			boolean isFacebook=intent.getExtras().getBoolean("speedcameras_en_facebook_subscription");	

			//CHECK ACQUISTI
			logWrite(TAG, "ONSTARTCOMMAND ACQUISTI: premium vale:"+isPremium+" plus vale:"+isPlus +"facebook vale"+isFacebook);
			
			if (isPremium){
				isPurchasedAutoveloxMobili=true;
				isPurchasedZonePericolose	=true;
				isPurchasedSorpassometri	=true;
				isPurchasedBoxSemipermanenti=true;
				isPurchasedVoce=true;
			}else if (isFacebook){
				isPurchasedAutoveloxMobili=true;
				isPurchasedZonePericolose	=true;
				isPurchasedSorpassometri	=true;
				isPurchasedBoxSemipermanenti=true;
				isPurchasedVoce=true;
			}else if (isPlus){
				isPurchasedAutoveloxMobili=true;
				isPurchasedZonePericolose	=true;
				isPurchasedSorpassometri	=true;
				isPurchasedBoxSemipermanenti=true;
				isPurchasedVoce=true;
			}else{
				isPurchasedAutoveloxMobili=false;
				isPurchasedZonePericolose	=false;
				isPurchasedSorpassometri	=false;
				isPurchasedBoxSemipermanenti=false;
				isPurchasedVoce=false;
			}			
			// Read on every start; checkFix and updateBackgroundNotification only touch the
			// notification while this is true.
			backgroundState = prefs.getBoolean("background", false);
						
			if(backgroundState){
				
				// A self-sent keep-alive intent carries this flag as true; a normal start leaves
				// it false.
				boolean mantenimento=intent.getExtras().getBoolean("mantenimento", false);
				logWrite(TAG, "MANTENIMENTO ARRIVATO?:"+mantenimento);


				//inserisco il nuovo intent per il mantenimento, dopo PERIODO_MANTENIMENTO secondi invio un intent a me stesso
				logWrite(TAG, "MANTENIMENTO INVIO");
				
				//in caso mi spengano l'app mentre sono in background
				//vengo svegliato dall'alarmManager!
				Intent mantenimentoIntent = new Intent(this, CoreService.class);
				// The keep-alive intent copies the purchase extras so a later self-start restores
				// the same flags.
				mantenimentoIntent.putExtra("speedcameras_en_plus_pack",isPlus);
				mantenimentoIntent.putExtra("speedcameras_en_premium_pack",isPremium);
				mantenimentoIntent.putExtra("speedcameras_en_facebook_subscription",isFacebook);
				mantenimentoIntent.putExtra("mantenimento", true); 

				PendingIntent pendingMantenimentoIntent = PendingIntent
						.getService(this, ID_PENDING_INTENT_MANTENIMENTO, mantenimentoIntent,0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);


			    Calendar calendar = Calendar.getInstance();
			    calendar.setTimeInMillis(System.currentTimeMillis());
			    calendar.add(Calendar.SECOND, PERIODO_MANTENIMENTO);

			   alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingMantenimentoIntent); 
				
				//se arriva un mantenimento mentre il servizio è gia attivo non faccio nulla
				if(mantenimento && servizioAttivo){
					logWrite(TAG, "arriva un mantenimento, ma sono attivo e non faccio nulla...");
					
					return START_REDELIVER_INTENT;
				}
				
				
			    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
				Intent myIntent = new Intent(this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);				
				// Tapping the notification brings Main to the front instead of starting a new
				// copy.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,myIntent,0);			

				mBuilder.setSmallIcon(R.drawable.notificabackverde)
				.setContentTitle(getString(R.string.notification_background_title))
				.setContentText(getString(R.string.notification_background_content_tutto_ok))
				.setContentInfo("")
				.setTicker(getString(R.string.notification_background_ticker))
				.setLights(Color.GREEN, 500, 5000)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

				Notification n = mBuilder.build();
				// Uses myServiceForegroundID so later status updates replace this notification.
				startForeground(myServiceForegroundID, n); 
				// Stored so later notification updates keep the same timestamp instead of showing
				// a new time.
				backgroundNotificationTime =System.currentTimeMillis();
				checkFix();
				
			}else{
				logWrite(TAG, "stoppo il foreground");
				// Leaving background mode removes the foreground state and its notification.
				stopForeground(true);
			}	
		}else{
			logWrite(TAG, "il servizio è stato ricreato con intent nullo!!!");
			// Without an intent the purchase flags and background state keep their current values;
			// the event is only counted in preferences.
			prefs.edit().putInt("numeroapertureservizioconintentnullo", prefs.getInt("numeroapertureservizioconintentnullo", 0)+1).commit();
			
		}		
		
		//segno il servizio come attivo
		servizioAttivo=true;
		
		
		prefs.edit().putInt("numeroapertureservizio", prefs.getInt("numeroapertureservizio", 0)+1).commit();
		
		logWrite("Service", "on start command");
		startGpsTracking();
		
        // With this result Android restarts a killed service and redelivers the last intent, so
        // the purchase extras arrive again.
        return START_REDELIVER_INTENT;
	}
	
	/**
	 * Intent matching ignores extras, so this bare intent with the same request code finds the
	 * keep-alive PendingIntent; both the PendingIntent and its alarm are cancelled.
	 */
	public void eliminaMantenimento() {
		logWrite(TAG, "ELIMINO IL MANTENIMENTO");
		
		Intent mantenimentoIntent = new Intent(this, CoreService.class);
		PendingIntent pendingMantenimentoIntent = PendingIntent
				.getService(this, ID_PENDING_INTENT_MANTENIMENTO, mantenimentoIntent,0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    
		//elimin pending intent
		pendingMantenimentoIntent.cancel();
		alarmManager.cancel(pendingMantenimentoIntent);
	}
	/**
	 * Every UI message passes here and is dropped while no receiver is set.
	 */
	private void sendToUI(int resultCode, Bundle genericBundle){
		if(receiver!=null){
			receiver.send(resultCode, genericBundle);
		}
	}

	boolean backgroundState = false;	
	long backgroundNotificationTime = 0;

	
	/**
	 * update notification on GPS status
	 * @param contentText text of the notification
	 * @param drawable small icon of the notification
	 * @param color color of the notification light
	 */
	private void updateBackgroundNotification(String contentText, int drawable, int color) {

		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		Intent myIntent = new Intent(this, Main.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mBuilder.setSmallIcon(drawable)
		.setContentTitle(getString(R.string.notification_background_title))		
		.setContentText(contentText)
		.setContentInfo("")
		.setTicker(getString(R.string.notification_background_ticker))
		.setLights(color, 500, 5000)
		.setContentIntent(pendingIntent)
		.setAutoCancel(true);

		Notification n = mBuilder.build();
		// Keeps the time from the moment the foreground notification was first built.
		n.when = backgroundNotificationTime;
		mNotificationManager.notify(myServiceForegroundID, n);
	}

	@Override
	public void onDestroy() {
		logWrite(TAG, "onDestroy");
		// lm is set only by startGpsTracking, so listeners are removed only if tracking was
		// started.
		if (lm != null){
			lm.removeGpsStatusListener(gpsStatusListener);						
			lm.removeUpdates(myLocListener);
		}	
		
		if(myTimer.isStarted()){
			myTimer.stop();				
		}
		if(myTimerHttp.isStarted()){
			myTimerHttp.stop();				
		}
		if (soundWarningTimer.isStarted()){
			soundWarningTimer.stop();				
		}
		// Close the database
		if (!serviceOnCreateError)
			if (dbAdapter.isOpen())
				dbAdapter.close();
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		logWrite(TAG, "ON BIND");
		return mBinder;
	}
	/**
	 * This is what clients use They attach (bind) to service and then call methods to use the service.
	 *
	 */
	public class LocalBinder extends Binder {
		/**
		 * Bound clients use this to reach setReceiver, startGpsTracking and the other public
		 * methods.
		 */
		CoreService getService() {
			// Return this instance of LocalService so clients can call public methods

			logWrite(TAG, "ritorno il servizio al binder");
			return CoreService.this;
		}
	}
	@Override
	public boolean onUnbind(Intent intent) {
		logWrite(TAG, "ON UNBIND");
		return super.onUnbind(intent);
	}
	
	/**
	 * Decides if one point is relevant from its type, purchase state, distance and position
	 * relative to the current heading, using velocita, verso, latitudine, longitudine and the
	 * search zone set in onLocationChanged.
	 */
	private boolean chekPostazione(Postazione postazione) {
		
		boolean isValid;
		
		// Types not mapped in Impostazioni.IDPOSTAZIONI are rejected before anything else, social
		// ones included.
		if (Impostazioni.IDPOSTAZIONI.get(postazione.tipo)==null){
			isValid=false;
		}else {
			//tipo attivo (true di default) e acquistato; le postazioni social (id<=0) sono sempre considerate
			if ((prefs.getBoolean(Impostazioni.IDPOSTAZIONI.get(postazione.tipo), true)
					&& !((postazione.tipo == 7 && !isPurchasedBoxSemipermanenti) || 
						(postazione.tipo == 6 && !isPurchasedAutoveloxMobili) || 
						(postazione.tipo == 9 && !isPurchasedSorpassometri) || 
						(postazione.tipo == 8 && !isPurchasedZonePericolose)))
					|| postazione.id <= 0){
				//se la distanza è superiore al raggio di ricerca lasciamo stare
				if (postazione.distanza>distanzaRicerca){
					// Both values are meters, or yards in mph mode. Example: a point 437 yards
					// away with a 437 radius still passes.
					isValid= false; 
				}else {
					//se siamo fermi o senza direzione la segnaliamo comunque
					if ((velocita<5) || (verso<0)){
						// When stopped, or with no heading, any point inside the radius is
						// signaled.
						isValid= true;
						
					}else{
						//verifichiamo il verso se specificato
						if(postazione.verso<=0  || Math.abs(postazione.verso-verso)<45 || Math.abs(postazione.verso-verso)>315){		
							// Reached when the point has no direction (verso <= 0) or points
							// within 45° of travel, wrapping at 360: 350 against 10 differs by 340
							// > 315 and passes. vx and vy approximate east and north offsets in
							// meters, with 111000 m per degree of latitude and a fixed 81000 m per
							// degree of longitude.
							double vx=(postazione.longitudine-longitudine)*90000*0.9d;
							double vy=(postazione.latitudine-latitudine)*111000;
							
							//controllo di quel pelo per confrontare valori decimali esagui
							double myTan;
							if ((verso+90==90) || (verso+90==270)){
								myTan=(Math.tan((verso+90+0.2)/180.0*Math.PI));	
							}
							// Slope of the line through the current position perpendicular to
							// travel (angle verso+90); the test below keeps only points ahead of
							// it, above it for headings between 0 and 180, below for headings
							// between 180 and 360.
							myTan=(Math.tan((verso+90)/180f*Math.PI));
							
							double retta=myTan*vx;
							
							//vediamo se siamo nella parte in direzione del vettore del verso
							if( ( (vy>retta) && (verso>0) && (verso<180))||((vy<retta) && (verso>180) && (verso<360))  ){
									//vediamo se siamo nella parte del vettore in proda nel campo sinistro
									//controllo di quel pelo per confrontare valori decimali esagui
									if ((verso+angoloRicerca==90) || (verso+angoloRicerca==270)){
										myTan=(Math.tan((verso+angoloRicerca+0.2)/180.0*Math.PI));	
									}
									// Slope of the left edge of the cone at verso+angoloRicerca;
									// plusRange is the point's vertical offset from that edge
									// minus 6·sqrt(m²+1), which moves the edge 6 units
									// perpendicular to itself.
									myTan=(Math.tan((verso+angoloRicerca)/180f*Math.PI));
									retta=myTan*vx;
									
									double plusRange=vy-retta - 6*(Math.sqrt(myTan*myTan+1));
											
																				
									//controllo di quel pelo per confrontare valori decimali esagui
									if ((verso-angoloRicerca==90) || (verso-angoloRicerca==270)){
										myTan=(Math.tan((verso-angoloRicerca+0.2)/180.0*Math.PI));	
									}
									// Same for the right edge at verso-angoloRicerca.
									myTan=(Math.tan((verso-angoloRicerca)/180f*Math.PI));

									retta=myTan*vx;
									
									//sottraggo un margine di qualche metro per lo slittamento del segnale GPS
									double minusRange=vy-retta - 6*(Math.sqrt(myTan*myTan+1));
									
									int sign1;
									// Normal angle of the left edge; when it points up (0–180) the
									// cone lies below the edge, so sign1 flips plusRange to be
									// negative inside.
									int v = ((int)(verso+90+angoloRicerca))%360;
									if  ((v >0) && (v<180)){
										sign1=1;
									}else{
										sign1=-1;											
									}
									
									int sign2;
									 // The right edge's normal points into the cone, so sign2 = 1
									 // means inside is above it.
									 v = ((int)(verso+90-angoloRicerca))%360;
									if  ((v >0) && (v<180)){
										sign2=1;
									}else{
										sign2=-1;											
									}										
									
									// Example: heading 90 (north), angle 55, point 100 m straight
									// ahead: edge slopes tan145 ≈ -0.70 and tan35 ≈ 0.70, both
									// ranges ≈ 100 - 7.3 = 92.7, sign1 = -1 (normal 235), sign2 =
									// 1 (normal 125), so the point is inside.
									if((sign1*plusRange<0) && (sign2*minusRange>0)){
										isValid= true;
									}else{
										isValid=  false; 
									}
							}else{
								isValid= false; 
							}
						}else{							
							isValid= false;
						}
					}	
				}
			}else { 
				//tipo disattivato o non acquistato
				isValid=false;
			}
		}		
		return isValid;
	}
	
	/**
	 * Clears only the count, mean and maximum; the current speed stays.
	 */
	public void resetVel(){
		locationNumber=0;
		velMedia=0;velMax=0;
	}
	/**
	 * Returns the live list, so callers see later changes.
	 */
	public ArrayList<Location> getTenLocation(){
		return tenLocation;
	}
	//avviso solo il primo PDI
	private void visualizzaSegnalazione() {

		// Called only when postazioniRilevanti is not empty.
		Postazione post = postazioniRilevanti.get(0);//primo PDI

		//fermo notifica sonoro se siamo nei limiti di velocità, senza limite o su una nuova postazione
		if (((velocita <= post.limite) || (post.limite <= 0) || (post.id!=idPostazioneCorrente)) || 
				((post.tipo==Impostazioni.TUTOR_ZONA_ID) && (velMedia <= post.limite))){			
			if(soundWarningTimer.isStarted()){
				soundWarningTimer.stop();				
			}			
		}
		
		//avvio la notifica sonora se si supera il limite (o la media nella zona tutor)
		if (((velocita > post.limite) || (post.tipo==Impostazioni.TUTOR_ZONA_ID) && (velMedia >post.limite)) && (post.limite>0) && (post.tipo!=Impostazioni.ZONE_PERICOLOSE_ID) && (post.tipo!=Impostazioni.SORPASSOMETRI_ID) && !soundWarningTimer.isStarted()){			
			// With sound off the timer still runs, so the UI animation repeats silently.
			if(!prefs.getBoolean("suono", true)){
				//il suono va aggiunto cmq alla sequenza.
				//e nel caso di eccesso di velocita non deve essere playato direttamente ma metterlo in un oggeto cosi che la coda puo essere fermata con una stop();
				soundWarningSuono=0;			
			}else{
				soundWarningSuono=R.raw.beep6;
			}
			soundWarningTimer.start(0, SOUNWARNINGINTERVAL);								
		}			
			
		// -1 stays for any value that does not apply to this type.
		int immagineSinistra, limite=-1,distanza=-1;
		int suonoPostazione=0,suonoAvvisoPostazione=R.raw.avvisopostazione,suonoAttenzione=R.raw.attenzione,suonoVelocita=0;
		boolean zonaTutor = false;
		immagineSinistra=-1;
		
		if ((post.tipo!=Impostazioni.TUTOR_ZONA_ID) && (post.tipo!=Impostazioni.ZONE_PERICOLOSE_ID) && (post.tipo!=Impostazioni.CODE_ID))
			distanza=Math.round(post.distanza/5)*5;
		// A limit is sent only for types that carry one and only when it is positive.
		if ((post.tipo!=Impostazioni.ZONE_PERICOLOSE_ID) && (post.tipo!=Impostazioni.SORPASSOMETRI_ID) && (post.tipo!=Impostazioni.CODE_ID))
			if (post.limite > 0)
				limite=post.limite;
		
		
		if (post.tipo==Impostazioni.TUTOR_ZONA_ID) {zonaTutor = true;}
		
		//riempire suonoAvvisoPostazione,suonoAttenzione,suonoPostazione e l' eventuale suonoVelocita
		switch (post.tipo)
		{
		case 0 :
		    break;
		case Impostazioni.AUTOVELOX_FISSI_ID:
			immagineSinistra = R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione=R.raw.autoveloxfisso;
			suonoVelocita=1;
			break;
		case Impostazioni.TUTOR_INIZIO_ID:
			immagineSinistra =R.drawable.segnalazionetutorinizio;
			suonoPostazione=R.raw.controllotutor;
			suonoVelocita=1;

			// Armed only when the tutor start is already within minDistanzaResetVel; it is
			// consumed when the zone is left.
			if (post.distanza<minDistanzaResetVel){
				resetVel=true;
			}
			break;
		case Impostazioni.TUTOR_FINE_ID:
			immagineSinistra=R.drawable.segnalazionetutorfine;
			suonoPostazione=R.raw.finetutor;
			break;
		case Impostazioni.TUTOR_ZONA_ID:
			immagineSinistra=R.drawable.segnalazionetutorinizio;
			suonoPostazione=R.raw.stradaconcontrollotutor;
			suonoVelocita=1;
			break;
		case Impostazioni.SEMAFORI_CONTROLLATI_ID:
			immagineSinistra=R.drawable.segnalazionesemaforo;
			suonoPostazione=R.raw.semaforo;
			suonoVelocita=1;
			break;
		case Impostazioni.AUTOVELOX_MOBILI_ID:
			immagineSinistra=R.drawable.segnalazioneautoveloxmobile2;
			suonoPostazione=R.raw.autoveloxmobile;
			suonoVelocita=1;
			break;
		case Impostazioni.BOX_SEMIPERMANENTI_ID:
			immagineSinistra=R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione=R.raw.autoveloxfisso;
			suonoVelocita=1;
			break;
		case Impostazioni.ZONE_PERICOLOSE_ID:
			immagineSinistra=R.drawable.segnalazionepericolo;
			suonoPostazione=R.raw.seisuunastradapericolosa;
			break;
		case Impostazioni.SORPASSOMETRI_ID:
			immagineSinistra=R.drawable.segnalazionesorpassometro;
			suonoPostazione=R.raw.sorpassometro;
			break;
		case Impostazioni.CODE_ID:
			immagineSinistra=R.drawable.segnalazionecoda;
			break;
		case Impostazioni.AUTOVELOX_FISSI_IN_TUNNEL_ID:
			immagineSinistra=R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione=R.raw.autoveloxfisso;
			suonoVelocita=1;
			break;
		case Impostazioni.CELERITAS_ID:
			immagineSinistra=R.drawable.segnalazioneceleritas;
			suonoPostazione=R.raw.controlloceleritas;
			suonoVelocita=1;

			if (post.distanza<minDistanzaResetVel){
				resetVel=true;
			}
			break;
		case Impostazioni.VERGILIUS_ID:
			immagineSinistra=R.drawable.segnalazionevergilius;
			suonoPostazione=R.raw.controllovergilius;
			suonoVelocita=1;

			if (post.distanza<minDistanzaResetVel){
				resetVel=true;
			}
			break;
		}
		
		genericBundle = new Bundle();
		genericBundle.putInt("segnalazione_immagine_sinistra",immagineSinistra);
		genericBundle.putBoolean("segnalazione_zona_tutor",zonaTutor);
		genericBundle.putInt("segnalaione_limite",limite);
		genericBundle.putInt("segnalaione_distanza",distanza);
		// True only for HTTP points, whose ids are negated in onResponse.
		genericBundle.putBoolean("segnalazione_social_value",post.id<0);	
							
					
		sendToUI(Principale.MSG_SEGNALAZIONE, genericBundle);
		

		//solo se l'id postazione è diverso da quello attuale memorizzato, parte il suono:
		//in questo modo una postazione è segnalata solo una volta
		logWrite(TAG, "POSTAZIONE CORRENTE? verifico se id postazione corrente... "+post.id+ " - "+idPostazioneCorrente);
		// The sound plays once per point, since idPostazioneCorrente is updated below and not
		// cleared on leaving.
		if (post.id!=idPostazioneCorrente){
			logWrite(TAG, "POSTAZIONE CORRENTE? non lo è invio il suono"+post.id+ " - "+idPostazioneCorrente);
			// A value of 1 marks types that announce their limit; it is replaced by the clip for
			// that limit, or 0 when none exists (for example 65).
			if (suonoVelocita==1)
				switch (post.limite)
				{
					case 30:suonoVelocita=R.raw.limitevelocita30;break;
					case 50:suonoVelocita=R.raw.limitevelocita50;break;
					case 70:suonoVelocita=R.raw.limitevelocita70;break;
					case 90:suonoVelocita=R.raw.limitevelocita90;break;
					case 80:suonoVelocita=R.raw.limitevelocita80;break;
					case 100:suonoVelocita=R.raw.limitevelocita100;break;
					case 110:suonoVelocita=R.raw.limitevelocita110;break;
					case 120:suonoVelocita=R.raw.limitevelocita120;break;
					case 130:suonoVelocita=R.raw.limitevelocita130;break;
					case 20:suonoVelocita=R.raw.limitevelocita20;break;
					case 40:suonoVelocita=R.raw.limitevelocita40;break;
					case 60:suonoVelocita=R.raw.limitevelocita60;break;
					default:suonoVelocita=0;break; 
				}	
						    	      	  
			// The sound preference mutes only the alert tone; voice parts need both the "voce"
			// preference and the voice purchase.
			if(!prefs.getBoolean("suono", true)){
				suonoAvvisoPostazione=0;			
			}
			if(!prefs.getBoolean("voce", true) || !isPurchasedVoce){
				suonoAttenzione=0;
				suonoPostazione=0;
				suonoVelocita=0;			
			}
			
			//LA NUOVA SEQUENZA ANDRà A STOPPARE QUELLA PRECEDENTE!
			suonoSegnalazione = new SequenzaSuoni(this, suonoSegnalazione,SequenzaSuoni.MOD_BLOCCA_PRECEDENTE);
			suonoSegnalazione.playSounds(suonoAvvisoPostazione,suonoAttenzione,suonoPostazione,suonoVelocita);			
		}	
			
		// Updated after the comparison above, so that test sees the previous point.
		idPostazioneCorrente=post.id;
		tipoPostazioneCorrente=post.tipo;				
	}		
	
	/**
	 * Sends the id of the point just left and the current heading cut to an int, -1 if unknown;
	 * onLocationChanged calls it before clearing haPostazioneCorrente.
	 */
	private void richiediConferma(){				
		genericBundle = new Bundle();	
		genericBundle.putInt("id_pdi",idPostazioneCorrente);	
		genericBundle.putInt("verso",(int)verso);	
		sendToUI(Principale.MSG_CHIEDI_CONFERMA_POSTAZIONE, genericBundle);
	}
	
	@Override
	public void onMyTimeSignal(int timerId) {		
		// After a database error in onCreate all three timers fire without effect.
		if (!serviceOnCreateError){
			switch (timerId) {
	
			case (TIMERIDCARICAPUNTI):
				
				try{
					// Reopens a database closed elsewhere before querying.
					if(!dbAdapter.isOpen()){
						dbAdapter.open();
					}
					// The query uses the last stored coordinates as strings; the selection itself
					// is defined by CryptoDbAdapter.
					Cursor returned = dbAdapter.loadPostazioni(String.valueOf(latitudine),String.valueOf(longitudine));
	
					int count=0;
					logWrite(TAG, "numero postazioni caricate dal db:"+returned.getCount());
	
					// A fresh list replaces the old one, so the scan loop never sees a half-filled
					// list.
					postazioni = new ArrayList<Postazione>();
					Postazione postazione;
	
					while (returned.moveToNext()) {
						count++;
						postazione = new Postazione();	
						postazione.tipo = returned.getInt(returned.getColumnIndex("TIPO"));
						postazione.longitudine = returned.getDouble(returned.getColumnIndex("LONGITUDE"));
						postazione.latitudine = returned.getDouble(returned.getColumnIndex("LATITUDE"));
						postazione.limite = returned.getInt(returned.getColumnIndex("LIMITE"));
						postazione.descrizione = returned.getString(returned.getColumnIndex("DESCRIZIONE"));
						postazione.id= returned.getInt(returned.getColumnIndex("_id"));	
						postazione.verso= returned.getInt(returned.getColumnIndex("VERSO"));
	
						postazioni.add(postazione);
					}				
	
					returned.close();
				}catch (Exception e){
					// The timer is not stopped, so the load is tried again on the next tick; the
					// preference makes the next onCreate treat the database as opened for the
					// first time.
					Main.errorReporting("tabella POSTAZIONI non trovata", e, this, "");
					prefs.edit().putBoolean("primaaperturadbv3", true).commit();
					sendToUI(Principale.MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
				}
	
				break;
			case (TIMERIDCARICAPUNTIHTTP):
	
				// The request number comes back with the answer in onResponse, where it orders
				// answers.
				numeroRichiestaPostazioniHttp++;
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("command", "pdi-get_dynamicPDI");
				data.put("device_command","1");
				// Falls back to an empty id when no "UDID" is stored.
				data.put("UDID", prefs.getString("UDID", ""));
				data.put("idApp","15");
				data.put("lat", String.valueOf(latitudine));
				data.put("lng", String.valueOf(longitudine));
	
				AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(numeroRichiestaPostazioniHttp,data,this);		
				asyncHttpRequest.execute("https://api.example/device");             		
	
				break;
	
			case (TIMERIDWARNINGSOUND):
				sendToUI(Principale.MSG_START_ANIMATION_WARNING, Bundle.EMPTY);
				// On each tick the UI animation starts and soundWarningSuono is played through a
				// sequence built with MOD_NON_AVVIARE against suonoSegnalazione.
				suonoWarning=new SequenzaSuoni(this,suonoSegnalazione,SequenzaSuoni.MOD_NON_AVVIARE);
				suonoWarning.playSounds(soundWarningSuono);
						
				break;
				
			}	
		}
	}
	

	@Override
	public void onResponse(Object output, int numeroRispostaPostazioniHttp) {
		// Answers not newer than the last accepted one are dropped.
		if (numeroRispostaPostazioniHttp> ultimoNumeroRispostaPostazioniHttp){
			if ( output.toString().length()>0){
	
				// A first character of 1 means a list of points follows, 2 means success with
				// none; both empty the current HTTP list.
				if ((output.toString().substring(0,1).equals("1")) || (output.toString().substring(0,1).equals("2"))  ){
					postazioniHttp=new ArrayList<Postazione>();
				}
				if (output.toString().substring(0,1).equals("1")){
					// From index 2, six newline-separated rows follow: ids, latitudes, longitudes,
					// types, directions and limits, each split on '_' and matched by position.
					String[] vettori=output.toString().substring(2).split("\n");
	
					String[] ids = vettori[0].split("_");
					String[] lats = vettori[1].split("_");
					String[] lons = vettori[2].split("_");
					String[] tipi = vettori[3].split("_");
					String[] versi = vettori[4].split("_");
					String[] limiti = vettori[5].split("_");
	
					int i=0;
					// A bad entry, or one missing from a shorter row, throws inside the try and is
					// skipped; i still advances so the rows stay aligned.
					for (@SuppressWarnings("unused") String id : ids) {
						try{
							Postazione postazione = new Postazione();
							postazione.tipo=Integer.parseInt(tipi[i]);
							postazione.longitudine= Double.parseDouble(lons[i]);
							postazione.latitudine = Double.parseDouble(lats[i]);
							postazione.limite= Integer.parseInt(limiti[i]);
							postazione.descrizione="";
							// The first character of each id is dropped and the number negated, so
							// "a12" becomes -12; ids <= 0 keep HTTP points apart from database
							// ones and let chekPostazione consider them whatever the type
							// settings.
							postazione.id = -Integer.parseInt(ids[i].substring(1));	
							postazione.verso=Integer.parseInt(versi[i]);
	
							postazioniHttp.add(postazione);
						}catch(Exception e){
							e.printStackTrace();	
						}
						i++;
					}
	
				}else if(output.toString().substring(0,1).equals("2")){
					//se ricevo il valore 2 la cosa è andata ma non ho ricevuto nessun PDI da segnalare
				}else{
					//per le altre risposte non aggiorno l'ultimo numero di risposta http
					return;
				}
	
			}else{
				//risposta vuota: non aggiorno l'ultimo numero di risposta http
				return;
			}
			// Reached only for answers starting with 1 or 2; any other answer leaves the counter
			// as it was.
			ultimoNumeroRispostaPostazioniHttp=numeroRispostaPostazioniHttp;
		}
	}	

    public static void logWrite(String tag, String data) {
    }
	
    public static void logWriteD(String tag, String data) {
    }

}
