// A small working replacement for the app's server, which can't be had here. It answers the
// commands the app posts (form field "command") from what it holds in memory, on 127.0.0.1:443
// (https, with keystore.p12 beside this file). stubs/hosts points the app's server names here
// through -Djdk.net.hosts.file.
// Run alone: java stubs/server/SpeedcamServer.java [latest versionCode]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpeedcamServer {
	public static final String KEYSTORE_PASSWORD = "changeit";
	private static SpeedcamServer instance;

	/** A camera reported by a driver. */
	public static class Camera {
		public final int id;
		public final double lat, lng;
		public final int type, direction, limit;

		Camera(int id, double lat, double lng, int type, int direction, int limit) {
			this.id = id; this.lat = lat; this.lng = lng; this.type = type; this.direction = direction; this.limit = limit;
		}
	}

	public volatile int latestVersion;
	/** While true the server is out of reach: every request fails. */
	public volatile boolean down;
	public final Map<String, String> users = new HashMap<String, String>();
	public final List<Camera> cameras = new ArrayList<Camera>();
	public final List<Map<String, String>> confirmations = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> errors = new ArrayList<Map<String, String>>();
	public final Map<String, Long> facebookUsers = new HashMap<String, Long>();

	/** Starts the server once in this JVM and empties what it holds. */
	public static synchronized SpeedcamServer start(int latestVersion) throws Exception {
		if (instance == null) {
			instance = new SpeedcamServer();
			instance.listen(new File(new File("stubs", "server"), "keystore.p12"));
		}
		instance.reset(latestVersion);
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("listening on 127.0.0.1:443");
	}

	public synchronized void reset(int latestVersion) {
		this.latestVersion = latestVersion;
		down = false;
		users.clear(); cameras.clear(); confirmations.clear(); errors.clear(); facebookUsers.clear();
	}

	private void listen(File keystore) throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/device", this::handle);
		https.setExecutor(Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		https.start();
	}

	private void handle(HttpExchange exchange) {
		if (down) {
			exchange.close();
			return;
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	/** The answer to one command, computed from the form and what the server holds. */
	public synchronized String answer(Map<String, String> form) {
		String command = String.valueOf(form.get("command"));
		switch (command) {
		case "user-registration": {
			String mail = form.getOrDefault("mail", "");
			if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "3";
			String udid = form.get("UDID");
			if (udid != null && users.containsKey(udid)) {
				users.put(udid, mail);
				return "2";
			}
			udid = UUID.randomUUID().toString().replace("-", "");
			users.put(udid, mail);
			return "1;" + udid;
		}
		case "pdi-insertPDI": {
			if (!users.containsKey(form.get("UDID"))) return "0";
			String[] lats = form.get("lat").split("_"), lngs = form.get("lng").split("_"), versi = form.get("verso").split("_");
			int last = lats.length - 1;
			double verso = Double.parseDouble(versi[last]);
			int sm = Integer.parseInt(form.get("SM"));
			int direction = verso < 0 || sm < 0 ? 0 : (int) Math.round(sm == 1 ? verso : (verso + 180) % 360);
			cameras.add(new Camera(cameras.size() + 1, Double.parseDouble(lats[last]), Double.parseDouble(lngs[last]),
					Integer.parseInt(form.get("type")), direction, Integer.parseInt(form.get("limit"))));
			return "1";
		}
		case "pdi-confirmPDI":
		case "pdi-confirmDynamicPDI":
			confirmations.add(new HashMap<String, String>(form));
			return "1";
		case "pdi-get_dynamicPDI": {
			double lat = Double.parseDouble(form.get("lat")), lng = Double.parseDouble(form.get("lng"));
			StringBuilder ids = new StringBuilder(), lats = new StringBuilder(), lngs = new StringBuilder(),
					types = new StringBuilder(), directions = new StringBuilder(), limits = new StringBuilder();
			for (Camera camera : cameras) {
				double dy = (camera.lat - lat) * 111.2, dx = (camera.lng - lng) * 111.2 * Math.cos(Math.toRadians(lat));
				if (dx * dx + dy * dy < 5 * 5) {
					String sep = ids.length() > 0 ? "_" : "";
					ids.append(sep).append("D").append(camera.id);
					lats.append(sep).append(camera.lat);
					lngs.append(sep).append(camera.lng);
					types.append(sep).append(camera.type);
					directions.append(sep).append(camera.direction);
					limits.append(sep).append(camera.limit);
				}
			}
			if (ids.length() == 0) return "2";
			return "1\n" + ids + "\n" + lats + "\n" + lngs + "\n" + types + "\n" + directions + "\n" + limits;
		}
		case "user-getLastApplicationVersion":
			return String.valueOf(latestVersion);
		case "user-facebookTestVersionReg": {
			String facebookId = form.get("facebookId");
			if (facebookId == null || facebookId.isEmpty()) return "0";
			facebookUsers.putIfAbsent(facebookId, System.currentTimeMillis() / 1000);
			return String.valueOf(facebookUsers.get(facebookId));
		}
		case "user-errorReporting":
			errors.add(new HashMap<String, String>(form));
			return "1";
		default:
			return "";
		}
	}
}
