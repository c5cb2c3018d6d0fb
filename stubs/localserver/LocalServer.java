// Stand-in for the maker's REST server (sync API 3): accounts, profile, avatar and each account's objects, in memory;
// it also serves the weather (a forecast computed from place and hour) and the static map previews (plain images).
// Run by itself: java -cp <classes:jackson jars> localserver.LocalServer PORT [MIN_APP_VERSION]
package localserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class LocalServer {

	public static final String BASE_PATH = "/sport/en/api/3";
	public static final String MAPS_PATH = "/maps/api/staticmap";
	public static final String FORECAST_PATH = "/forecast";

	/** Object types in the order of the update check: url name, upload list, download list. */
	private static final String[][] TYPES = {
			{ "session", "session_rests", "sessions" },
			{ "sessionModel", "session_model_rests", "session_models" },
			{ "subsessionModel", "subsession_model_rests", "subsession_models" },
			{ "test", "test_rests", "tests" },
			{ "path", "path_rests", "paths" },
			{ "equipment", "equipment_rests", "equipments" } };

	/** Statistic types and their periods in seconds (0 = all time). */
	public static final String[] STAT_TYPES = { "week", "month", "year", "total" };
	private static final long[] STAT_PERIODS = { 7 * 86400L, 30 * 86400L, 365 * 86400L, 0 };

	private static final double NEARBY_KM = 50;
	/** The app's gravity (Constants.g). */
	private static final double G = 9.8;
	private static final String[] SESSION_CHILDREN = { "subsession_rests", "lap_rests", "session_sample_rests" };

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final class Account {
		String password;
		ObjectNode profile;
		byte[] avatar;
		long avatarTime = -1;
		ObjectNode lastPosition;
		boolean premiumRequested;
		final List<String> shares = new ArrayList<String>();
		final Map<String, Map<Long, ObjectNode>> objects = new HashMap<String, Map<Long, ObjectNode>>();
		final Map<String, Map<Long, Long>> deleted = new HashMap<String, Map<Long, Long>>();

		Map<Long, ObjectNode> objects(String type) {
			return objects.computeIfAbsent(type, t -> new LinkedHashMap<Long, ObjectNode>());
		}

		Map<Long, Long> deleted(String type) {
			return deleted.computeIfAbsent(type, t -> new LinkedHashMap<Long, Long>());
		}
	}

	private interface Route {
		Object reply(HttpExchange ex) throws Reply, IOException;
	}

	private static final class Reply extends Exception {
		final int status;

		Reply(int status) {
			this.status = status;
		}
	}

	private final HttpServer server;
	private final String minAppVersion;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private long nextId = 1;

	/** Starts serving on the loopback interface; port 0 takes a free port. */
	public LocalServer(int port, String minAppVersion) throws IOException {
		this.minAppVersion = minAppVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, ex -> handle(ex, this::route));
		server.createContext(MAPS_PATH, ex -> handle(ex, LocalServer::staticMap));
		server.createContext(FORECAST_PATH + "/", ex -> handle(ex, LocalServer::forecast));
		server.start();
	}

	/** The address the paths above follow. */
	public String getRoot() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String getBaseUri() {
		return getRoot() + BASE_PATH;
	}

	public static void main(String[] args) throws IOException {
		LocalServer localServer = new LocalServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "0");
		System.out.println("Serving " + localServer.getBaseUri() + ", " + localServer.getRoot() + MAPS_PATH + " and "
				+ localServer.getRoot() + FORECAST_PATH);
	}

	private void handle(HttpExchange ex, Route route) throws IOException {
		int status = 200;
		byte[] body = new byte[0];
		String contentType = "application/json";
		try {
			Object result = route.reply(ex);
			if (result instanceof byte[]) {
				body = (byte[]) result;
				String guessed = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
				contentType = guessed != null ? guessed : "image/jpeg";
			} else if (result != null) {
				body = MAPPER.writeValueAsBytes(result);
			}
		} catch (Reply r) {
			status = r.status;
		} catch (IOException | RuntimeException e) {
			status = 400;
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(HttpExchange ex) throws Reply, IOException {
		String[] p = ex.getRequestURI().getPath().substring(BASE_PATH.length()).replaceFirst("^/", "").split("/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		boolean post = !ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("DELETE");
		long now = System.currentTimeMillis() / 1000L;
		if (p.length == 1 && p[0].equals("login")) {
			return login(ex, q.get("app_version"));
		}
		if (p.length == 1 && p[0].equals("register") && post) {
			return register(MAPPER.readTree(ex.getRequestBody()), now);
		}
		if (p.length == 1 && p[0].equals("checkversion") && post) {
			if (tooOld(q.get("app_version"))) {
				throw new Reply(426);
			}
			return null;
		}
		Account acc = accounts.get(p[0]);
		if (p.length == 2 && p[1].equals("avatar") && !post) {
			if (acc == null || acc.avatar == null) {
				throw new Reply(404);
			}
			return acc.avatar;
		}
		if (acc == null || acc != authenticate(ex)) {
			throw new Reply(401);
		}
		ObjectNode reply = envelope(now);
		String what = p.length > 1 ? p[1] : "";
		if (what.equals("profile") && p.length == 2) {
			if (post) {
				ObjectNode changes = (ObjectNode) MAPPER.readTree(ex.getRequestBody());
				changes.remove("username");
				acc.profile.setAll(changes);
			} else {
				reply.set("profile", acc.profile);
			}
		} else if (what.equals("avatar") && p.length == 2) {
			acc.avatar = photo(ex);
			acc.avatarTime = now;
			acc.profile.put("avatar", "http://" + ex.getRequestHeaders().getFirst("Host") + BASE_PATH + "/" + p[0] + "/avatar");
		} else if (what.equals("objects") && p.length >= 3 && type(p[2]) != null) {
			String[] type = type(p[2]);
			if (p.length == 3 && post) {
				upload(acc, type, MAPPER.readTree(ex.getRequestBody()), reply, now);
			} else if (p.length == 3) {
				long since = Long.parseLong(q.getOrDefault("start_time", "0"));
				ArrayNode items = reply.putArray(type[2]);
				for (ObjectNode item : acc.objects(type[0]).values()) {
					if (item.path("modified_at").asLong() >= since) {
						items.add(view(type[0], item, q));
					}
				}
			} else if (ex.getRequestMethod().equals("DELETE")) {
				long rid = Long.parseLong(p[3]);
				if (acc.objects(type[0]).remove(rid) != null) {
					acc.deleted(type[0]).put(rid, now);
					reply.put("data_count", 1);
				}
				reply.putArray("ids");
			} else {
				ObjectNode item = acc.objects(type[0]).get(Long.parseLong(p[3]));
				ArrayNode items = reply.putArray(type[2]);
				if (item != null) {
					items.add(view(type[0], item, q));
				}
			}
		} else if (what.equals("updates") && p.length == 3) {
			long since = Long.parseLong(p[2]);
			ArrayNode updates = reply.putArray("server_updates");
			for (String[] type : TYPES) {
				ObjectNode update = updates.addObject().put("data_type", type[0]);
				ArrayNode updated = update.putArray("update_ids");
				for (ObjectNode item : acc.objects(type[0]).values()) {
					if (item.path("modified_at").asLong() >= since) {
						updated.add(item.path("remote_id").asLong());
					}
				}
				ArrayNode deleted = update.putArray("delete_ids");
				acc.deleted(type[0]).forEach((rid, time) -> {
					if (time >= since) {
						deleted.add(rid);
					}
				});
			}
			ObjectNode avatar = updates.addObject().put("data_type", "avatar");
			ArrayNode avatarIds = avatar.putArray("update_ids");
			if (acc.avatarTime >= since) {
				avatarIds.add(acc.profile.path("user_id").asLong());
			}
			avatar.putArray("delete_ids");
		} else if (what.equals("stats") && p.length == 2) {
			statistics(acc, reply.putArray("statistics"), now);
		} else if (what.equals("nearbyusers") && p.length == 2) {
			nearbyUsers(acc, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), reply.putArray("nearby_users"));
		} else if (what.equals("location") && p.length == 2 && post) {
			acc.lastPosition = MAPPER.valueToTree(q);
			acc.lastPosition.put("time", now);
			return null;
		} else if (what.equals("share") && p.length == 4 && post && (p[2].equals("path") || p[2].equals("session"))) {
			if (!acc.objects(p[2]).containsKey(Long.parseLong(p[3]))) {
				throw new Reply(404);
			}
			acc.shares.add(p[2] + " " + p[3] + " " + q.get("email_dest"));
			return null;
		} else if (what.equals("premium") && p.length == 2 && post) {
			acc.premiumRequested = true;
			return null;
		} else {
			throw new Reply(404);
		}
		return reply;
	}

	/** GET ?size=WxH&...: a plain light image of that size in place of the map. */
	private static byte[] staticMap(HttpExchange ex) throws IOException {
		// A missing size gives 100x100 here, where the Google Static Maps API requires a size; nor
		// is the size capped as that API caps it.
		String[] size = query(ex.getRequestURI().getRawQuery()).getOrDefault("size", "100x100").split("x");
		BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0xE8E4DA));
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * GET /{key}/{lat},{lng}: the current weather as computed here from the place and the local hour
	 * (cooler away from the equator and at night, wind turning with the hour).
	 */
	private static ObjectNode forecast(HttpExchange ex) {
		String[] place = ex.getRequestURI().getPath().replaceFirst(".*/", "").split(",");
		double lat = Double.parseDouble(place[0]);
		double lng = Double.parseDouble(place[1]);
		long now = System.currentTimeMillis() / 1000L;
		double hour = ((now / 3600.0 + lng / 15) % 24 + 24) % 24;
		double temperature = Math.round(10 * (28 - 0.45 * Math.abs(lat) + 6 * Math.sin(Math.PI * (hour - 9) / 12))) / 10.0;
		double windSpeed = Math.round(10 * (2 + 4 * Math.abs(Math.sin(Math.toRadians(lat * 7 + lng * 3 + hour * 15))))) / 10.0;
		ObjectNode reply = MAPPER.createObjectNode().put("latitude", lat).put("longitude", lng);
		reply.putObject("currently").put("time", now)
				.put("summary", temperature < 0 ? "Snow" : windSpeed > 5 ? "Breezy" : hour < 6 || hour > 20 ? "Clear night" : "Clear")
				.put("temperature", temperature).put("windSpeed", windSpeed).put("windBearing", Math.floorMod(Math.round(hour * 15 + lng), 360));
		return reply;
	}

	private ObjectNode login(HttpExchange ex, String appVersion) {
		ObjectNode reply = envelope(System.currentTimeMillis() / 1000L);
		String[] credentials = credentials(ex);
		Account acc = credentials == null ? null : find(credentials[0]);
		int errorCode = acc == null ? 121 : !acc.password.equals(credentials[1]) ? 101 : tooOld(appVersion) ? 106 : 0;
		reply.put("error_code", errorCode);
		if (errorCode == 0) {
			reply.put("data_count", 1);
			reply.set("profile", acc.profile);
		} else {
			reply.putNull("profile");
		}
		return reply;
	}

	private ObjectNode register(JsonNode body, long now) {
		ObjectNode reply = envelope(now);
		String email = text(body, "email");
		String password = text(body, "password");
		ObjectNode profile = MAPPER.createObjectNode().put("user_id", 0L);
		if (!email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty()) {
			reply.put("success", false).put("error_code", 202);
		} else if (find(email) != null) {
			reply.put("success", false).put("error_code", 301);
		} else {
			Account acc = new Account();
			acc.password = password;
			profile.put("user_id", nextId++).put("username", email).put("email", email)
					.put("first_name", text(body, "first_name")).put("last_name", text(body, "last_name"))
					.put("birth_date", "").put("weight", 0f).put("height", 0).put("gender", 1).put("measuring_system", 1)
					.put("country", 0).put("avatar", "").put("account_level", 0).put("account_expire", 0L)
					.put("settings_tts", 600).put("settings_tts_data", 1).put("settings_tachimeter", 1)
					.put("settings_auto_stop", 0).put("settings_auto_sync", 1);
			acc.profile = profile;
			accounts.put(email, acc);
			reply.put("data_count", 1);
		}
		reply.set("profile", profile);
		return reply;
	}

	/**
	 * Inserts items without a known remote id under a new id, replaces the others. A session sent
	 * with an empty child list keeps the stored one; model subsessions take their parent from nesting.
	 */
	private void upload(Account acc, String[] type, JsonNode body, ObjectNode reply, long now) {
		Map<Long, ObjectNode> store = acc.objects(type[0]);
		ArrayNode ids = reply.putArray("ids");
		for (JsonNode in : body.path(type[1])) {
			ObjectNode item = (ObjectNode) in;
			long rid = item.path("remote_id").asLong();
			ObjectNode old = store.get(rid);
			if (old == null) {
				rid = nextId++;
			}
			item.put("remote_id", rid).put("modified_at", now);
			ObjectNode pair = ids.addObject().put("local_id", item.path("local_id").asLong()).put("remote_id", rid)
					.put("success", "true");
			if (type[0].equals("session")) {
				Set<Long> known = new LinkedHashSet<Long>();
				for (JsonNode sub : old == null ? MAPPER.createArrayNode() : old.path("subsession_rests")) {
					known.add(sub.path("remote_id").asLong());
				}
				ArrayNode subIds = pair.putArray("subsession_ids");
				for (JsonNode sub : item.path("subsession_rests")) {
					long subRid = sub.path("remote_id").asLong();
					((ObjectNode) sub).put("remote_id", known.contains(subRid) ? subRid : nextId++);
					subIds.addObject().put("local_id", sub.path("local_id").asLong())
							.put("remote_id", sub.path("remote_id").asLong()).put("success", "true");
				}
				for (String children : SESSION_CHILDREN) {
					if (old != null && item.path(children).size() == 0) {
						item.set(children, old.path(children));
					}
				}
			} else if (type[0].equals("sessionModel")) {
				for (JsonNode sub : item.path("session_model_subsession_rests")) {
					((ObjectNode) sub).put("remote_id", nextId++).put("session_model_id", rid);
				}
			} else if (type[0].equals("equipment")) {
				fitCoefficients(acc, item);
			}
			store.put(rid, item);
		}
		reply.put("data_count", ids.size());
	}

	/**
	 * An equipment with both its tests stored gets the rolling (cr) and air (ka) coefficients of the
	 * app's model on the flat, P = v * (m * g * cr + ka * v^2), m the rider's and the equipment's
	 * weight: each outdoor step (speed at a heart rate) is paired with the indoor test's power at
	 * that heart rate (linear between its steps), then P / v = m * g * cr + ka * v^2 is fitted by
	 * least squares. Its available stays as sent: 1 for a new one, which the app then makes active.
	 */
	private static void fitCoefficients(Account acc, ObjectNode equipment) {
		ObjectNode indoor = acc.objects("test").get(equipment.path("test_indoor_id").asLong());
		ObjectNode outdoor = acc.objects("test").get(equipment.path("test_outdoor_id").asLong());
		if (indoor == null || outdoor == null) {
			return;
		}
		JsonNode powers = indoor.path("test_sample_rests");
		double n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (JsonNode step : outdoor.path("test_sample_rests")) {
			int hr = step.path("heartrate").asInt();
			double v = step.path("sample_value").asDouble();
			for (int i = 1; i < powers.size(); i++) {
				int hr0 = powers.get(i - 1).path("heartrate").asInt(), hr1 = powers.get(i).path("heartrate").asInt();
				if (hr0 > 0 && hr0 <= hr && hr <= hr1 && hr0 < hr1 && v > 0) {
					double p0 = powers.get(i - 1).path("sample_value").asDouble();
					double p = p0 + (powers.get(i).path("sample_value").asDouble() - p0) * (hr - hr0) / (hr1 - hr0);
					n++;
					sx += v * v;
					sy += p / v;
					sxx += v * v * v * v;
					sxy += v * p;
					break;
				}
			}
		}
		double det = n * sxx - sx * sx;
		double mass = acc.profile.path("weight").asDouble() + equipment.path("tool_weight").asDouble();
		if (det <= 0 || mass <= 0) {
			return;
		}
		double ka = (n * sxy - sx * sy) / det;
		equipment.put("ka", ka).put("cr", (sy - ka * sx) / n / (mass * G));
	}

	/** A session without verbose=1 goes out without laps and samples, with its stored sample count. */
	private static ObjectNode view(String type, ObjectNode item, Map<String, String> q) {
		if (!type.equals("session") || "1".equals(q.get("verbose"))) {
			return item;
		}
		ObjectNode head = item.deepCopy();
		head.put("samples_count", item.path("session_sample_rests").size());
		head.putArray("lap_rests");
		head.putArray("session_sample_rests");
		return head;
	}

	private static void statistics(Account acc, ArrayNode statistics, long now) {
		for (int i = 0; i < STAT_TYPES.length; i++) {
			int count = 0;
			long timeTotal = 0, timeMax = 0;
			double distanceTot = 0, caloriesTot = 0, energyTot = 0, distanceMax = 0;
			for (ObjectNode s : acc.objects("session").values()) {
				long start = s.path("start_real").asLong();
				if (s.path("executed").asInt() == 1 && (STAT_PERIODS[i] == 0 || start >= now - STAT_PERIODS[i])) {
					count++;
					timeTotal += s.path("time_tot").asLong();
					timeMax = Math.max(timeMax, s.path("time_tot").asLong());
					distanceTot += s.path("distance_tot").asDouble();
					distanceMax = Math.max(distanceMax, s.path("distance_tot").asDouble());
					caloriesTot += s.path("calories_tot").asDouble();
					energyTot += s.path("energy_tot").asDouble();
				}
			}
			statistics.addObject().put("type", STAT_TYPES[i]).put("session_count", count).put("time_total", timeTotal)
					.put("time_max", timeMax).put("distance_tot", distanceTot).put("calories_tot", caloriesTot)
					.put("energy_tot", energyTot).put("distance_max", distanceMax);
		}
	}

	/** Other users whose last position lies within NEARBY_KM; their sport is the app's one (3, mountain bike). */
	private void nearbyUsers(Account me, double lat, double lng, ArrayNode users) {
		for (Account other : accounts.values()) {
			if (other == me || other.lastPosition == null) {
				continue;
			}
			double oLat = Math.toRadians(other.lastPosition.path("lat").asDouble());
			double oLng = Math.toRadians(other.lastPosition.path("lon").asDouble());
			double a = Math.pow(Math.sin((oLat - Math.toRadians(lat)) / 2), 2) + Math.cos(oLat) * Math.cos(Math.toRadians(lat))
					* Math.pow(Math.sin((oLng - Math.toRadians(lng)) / 2), 2);
			if (2 * 6371 * Math.asin(Math.sqrt(a)) > NEARBY_KM) {
				continue;
			}
			long lastTraining = other.lastPosition.path("time").asLong();
			for (ObjectNode s : other.objects("session").values()) {
				lastTraining = Math.max(lastTraining, s.path("start_real").asLong());
			}
			ObjectNode user = users.addObject().put("rid", other.profile.path("user_id").asLong())
					.put("name", text(other.profile, "first_name")).put("surname", text(other.profile, "last_name"))
					.put("level_max", other.profile.path("account_level").asInt()).put("last_training", lastTraining);
			user.putArray("sports").add(3);
		}
	}

	/** The "photo" part of a multipart/form-data body. */
	private static byte[] photo(HttpExchange ex) throws IOException, Reply {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"photo\"")) {
				return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new Reply(400);
	}

	private static ObjectNode envelope(long now) {
		return MAPPER.createObjectNode().put("success", true).put("error_code", 0).put("message", "")
				.put("data_count", 0).put("timestamp", now);
	}

	private static String[] type(String name) {
		for (String[] type : TYPES) {
			if (type[0].equals(name)) {
				return type;
			}
		}
		return null;
	}

	private Account find(String identifier) {
		for (Account acc : accounts.values()) {
			if (text(acc.profile, "username").equals(identifier) || text(acc.profile, "email").equals(identifier)) {
				return acc;
			}
		}
		return null;
	}

	private Account authenticate(HttpExchange ex) {
		String[] credentials = credentials(ex);
		Account acc = credentials == null ? null : find(credentials[0]);
		return acc != null && acc.password.equals(credentials[1]) ? acc : null;
	}

	private static String[] credentials(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
	}

	private boolean tooOld(String appVersion) {
		String[] have = appVersion == null ? new String[0] : appVersion.split("\\.");
		String[] need = minAppVersion.split("\\.");
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int h = i < have.length ? number(have[i]) : 0;
			int n = i < need.length ? number(need[i]) : 0;
			if (h != n) {
				return h < n;
			}
		}
		return false;
	}

	private static int number(String part) {
		String digits = part.replaceFirst("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static String text(JsonNode node, String field) {
		return node.path(field).isTextual() ? node.path(field).textValue() : "";
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}
}
