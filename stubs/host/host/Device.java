// The host's part of the start, which Android itself would do on a device: it makes the app's
// folders, registers the services' binders for bindService, hands started and stopped services'
// intents to their services, knows each raw sound's length for MediaPlayer, enables the GPS,
// starts Main as the launcher would, taps views, feeds GPS fixes and takes screenshots.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.zenlelor.speedcameras_en.CoreService;
import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;
import com.zenlelor.speedcameras_en.billing.BService;
import com.zenlelor.speedcameras_en.billing.DbPurchaseAdapter;
import com.zenlelor.speedcameras_en.billing.ResponseHandler;
import com.zenlelor.speedcameras_en.util.CryptoDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

public class Device {
	public static final String DATABASES = "/data/data/com.zenlelor.speedcameras_en/databases/";

	public final Application app = RuntimeEnvironment.getApplication();
	public final MarketBillingService play = new MarketBillingService(app);
	public ServiceController<CoreService> core;
	public ServiceController<BService> billing;
	public ActivityController<Main> main;
	private final AtomicInteger requestsInFlight = new AtomicInteger();
	/**
	 * startId is one counter shared by both services, so a service's start ids can skip numbers,
	 * unlike Android, which numbers each service's starts on its own from 1.
	 */
	private int startId;

	public Device() throws Exception {
		freshProcess();
		new File(DATABASES).mkdirs();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), play);
		for (Field field : R.raw.class.getFields()) {
			File wav = new File("src/main/res/raw/" + field.getName() + ".wav");
			if (wav.exists()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + field.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(wavMillis(wav), 0));
			}
		}
		// Each task gets a thread of its own, so tasks run side by side, unlike AsyncTask.execute
		// on Android, which runs them one at a time; requestsInFlight counts those still running,
		// and settle keeps waiting while any are.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			requestsInFlight.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					requestsInFlight.decrementAndGet();
				}
			}).start();
		});
	}

	/** The app's static state starts empty in each process, as Android gives it. */
	private static void freshProcess() throws Exception {
		setStatic(DbPurchaseAdapter.class, "dbadapter", null);
		setStatic(CryptoDbAdapter.class, "dbadapter", null);
		setStatic(ResponseHandler.class, "sPurchaseObserver", null);
		setStatic(BService.class, "mService", null);
		setStatic(BService.class, "mPendingRequests", new LinkedList<Object>());
		setStatic(BService.class, "mSentRequests", new HashMap<Object, Object>());
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Creates CoreService for bindService and starts Main as the launcher does. */
	public Main start() {
		Intent bind = new Intent(app, CoreService.class);
		core = Robolectric.buildService(CoreService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.get().onBind(bind));
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		settle();
		return main.get();
	}

	public LocationManager location() {
		return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	/** Runs the main looper, the services' commands and the app's requests until all is quiet. */
	public void settle() {
		for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
			boolean work = deliverServiceIntents();
			shadowOf(Looper.getMainLooper()).idle();
			if (work || requestsInFlight.get() > 0) {
				quiet = 0;
				sleep(10);
			} else {
				quiet++;
				sleep(5);
			}
		}
	}

	private boolean deliverServiceIntents() {
		boolean work = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			work = true;
			String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			// Robolectric lists bindService's intents here too: the app's own startService calls
			// always carry extras, its bindService call none.
			if (CoreService.class.getName().equals(service) && intent.getExtras() != null) {
				core.withIntent(intent).startCommand(0, ++startId);
			} else if (BService.class.getName().equals(service)) {
				if (billing == null) billing = Robolectric.buildService(BService.class).create();
				billing.withIntent(intent).startCommand(0, ++startId);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			work = true;
			// a stopped service ends once no client is bound to it; BService is the app's only
			// other client, of Play's billing service
			boolean coreBound = false;
			for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
				coreBound |= !(connection instanceof BService);
			}
			if (intent.getComponent() != null && CoreService.class.getName().equals(intent.getComponent().getClassName())
					&& !coreBound && core != null) {
				core.destroy();
				core = null;
			}
		}
		return work;
	}

	/** One GPS fix a second later than the last, then the satellites' status, as a GPS gives them. */
	public void drive(double lat, double lng, double kmh, float bearing) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setSpeed((float) (kmh / 3.6));
		fix.setBearing(bearing);
		// Every fix claims 5 m accuracy, where a device's GPS reports its own changing estimate.
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(location()).simulateLocation(fix);
		settle();
		// The status lists no satellites, unlike a GPS status on a device, which lists the
		// satellites in view.
		shadowOf(location()).simulateGnssStatus(new GnssStatus.Builder().build());
		settle();
	}

	/** The user leaves the app and Android ends it: the activity, then the services it left. */
	public void finish() {
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
		settle();
		if (core != null) {
			core.destroy();
			core = null;
		}
		if (billing != null) {
			billing.destroy();
			billing = null;
		}
	}

	/** The GPS loses its fix: the satellites' status comes with no fix for a while. */
	public void loseFix() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		shadowOf(location()).simulateGnssStatus(new GnssStatus.Builder().build());
		settle();
	}

	/** Lets the fake clock run, so that sounds play through and animations end. */
	public void wait(int seconds) {
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			settle();
		}
	}

	/** Taps, as a finger would, the shown view whose id has this name. */
	public void tap(String idName) {
		shown(idName).performClick();
		settle();
	}

	/** Types the text into the shown text field whose id has this name. */
	public void type(String idName, String text) {
		((TextView) shown(idName)).setText(text);
		settle();
	}

	private View shown(String idName) {
		View view = shown(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
		if (view == null) throw new IllegalStateException("no view " + idName + " on screen");
		return view;
	}

	public View shown(int id) {
		for (View view : views(main.get().getWindow().getDecorView())) {
			if (view.getId() == id && view.isShown()) return view;
		}
		return null;
	}

	/** The texts that a person sees on the screen. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View view : views(main.get().getWindow().getDecorView())) {
			if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	public void screenshot(File file) throws Exception {
		View decor = main.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) all.get(i);
				for (int c = 0; c < group.getChildCount(); c++) all.add(group.getChildAt(c));
			}
		}
		return all;
	}

	private static int wavMillis(File wav) throws Exception {
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
			byte[] header = new byte[44];
			in.readFully(header);
			int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
			// MediaPlayer on a device takes the length from the decoded file; here it is the bytes
			// after a 44-byte header divided by the byte rate, so 88200 bytes at 44100 bytes a
			// second give 2000 ms.
			return (int) ((in.length() - 44) * 1000 / byteRate);
		}
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
