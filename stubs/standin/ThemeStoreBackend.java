package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the theme store API (api-host.example/javaapi/cmm/v1/...): user registration and
 * update, theme and wallpaper pages (latest, changed since, by category, tag, colour, locality,
 * creator, search), trending, featured items with the store's update times, views, likes and
 * downloads (counted in memory), masters changed since given times, and reports. Answers come
 * from data/themestore/store.json; pages hold ten items (the client asks for no size). The
 * nested backends serve the theme and wallpaper files (theme zips are built from the item) and
 * the Play theme catalogue.
 */
public final class ThemeStoreBackend implements StandInServer.Backend {
	static final String FILES_HOST = "theme-files.example";
	private static final String BASE = "/javaapi/cmm/v1/";
	private static final int PAGE_SIZE = 10;
	private static final String[] MASTERS = {"tags", "categories", "colors"};

	private final JsonObject store = StandInServer.json("themestore/store.json").getAsJsonObject();
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	/** The reports received (muser/report), kept for the process so a test can read them. */
	public static final List<JsonObject> REPORTS = new ArrayList<>();

	@Override
	public String host() {
		return "api-host.example";
	}

	@Override
	public synchronized void handle(StandInServer.Call call) throws IOException {
		if (!call.path.startsWith(BASE)) return;
		String[] p = call.path.substring(BASE.length()).split("/");
		String method = call.headers.getOrDefault("x-http-method-override", call.method);
		if (p[0].equals("muser")) {
			user(call, p[1]);
		} else if (p[0].equals("analytics") && p[1].equals("trending")) {
			trending(call, call.param("type", "Theme"));
		} else if (p[0].equals("topitems") && p[1].equals("featured")) {
			featured(call, call.form().getOrDefault("l5", ""));
		} else if (p[0].equals("themes") || p[0].equals("wallpapers")) {
			items(call, method, p[0].equals("themes") ? "Theme" : "Wallpaper", p);
		}
	}

	private void user(StandInServer.Call call, String action) throws IOException {
		Map<String, String> form = call.form();
		if (action.equals("create")) {
			if (!call.headers.containsKey("mobileuseruuid") || !form.containsKey("install_id")) {
				call.status(400, "{\"message\":\"install id missing\"}");
				return;
			}
			String uuid = "user" + (users.size() + 1);
			JsonObject user = StandInServer.GSON.toJsonTree(form).getAsJsonObject();
			users.put(uuid, user);
			JsonObject answer = new JsonObject();
			answer.addProperty("uuid", uuid);
			call.json(answer);
			return;
		}
		JsonObject user = users.get(call.headers.get("mobileuseruuidmain"));
		if (user == null) {
			call.status(401, "{\"message\":\"unknown user\"}");
		} else if (action.equals("update")) {
			form.forEach(user::addProperty);
			call.json(user);
		} else if (action.equals("report")) {
			REPORTS.add(StandInServer.GSON.toJsonTree(form).getAsJsonObject());
			call.json("{\"status\":\"ok\"}");
		}
	}

	private JsonArray list(String type) {
		return store.getAsJsonArray(type.equals("Theme") ? "themes" : "wallpapers");
	}

	private static long time(JsonObject o, String key) {
		return o.has(key) ? Instant.parse(o.get(key).getAsString()).toEpochMilli() : 0L;
	}

	private static boolean has(JsonObject item, String list, int id) {
		for (JsonElement e : item.getAsJsonArray(list)) if (e.getAsInt() == id) return true;
		return false;
	}

	private static int intOf(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private JsonObject find(String type, String key) {
		for (JsonElement e : list(type)) {
			JsonObject o = e.getAsJsonObject();
			if (key.equals(o.get("id").getAsString()) || key.equals(o.get("uuid").getAsString())
					|| (o.has("packageName") && key.equals(o.get("packageName").getAsString()))) return o;
		}
		return null;
	}

	private List<JsonObject> select(String type, Predicate<JsonObject> keep, Comparator<JsonObject> order) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list(type)) if (keep.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
		out.sort(order);
		return out;
	}

	private static void page(StandInServer.Call call, List<JsonObject> items, String pageParam) throws IOException {
		int page = Math.max(1, intOf(call.param(pageParam, call.param("page", "1"))));
		JsonArray slice = new JsonArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) slice.add(items.get(i));
		JsonObject answer = new JsonObject();
		answer.add("items", slice);
		answer.addProperty("page", page);
		answer.addProperty("totalPages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		call.json(answer);
	}

	private void items(StandInServer.Call call, String method, String type, String[] p) throws IOException {
		Comparator<JsonObject> newest = Comparator.comparingLong((JsonObject o) -> time(o, "createdAt")).reversed();
		Comparator<JsonObject> updated = Comparator.comparingLong((JsonObject o) -> time(o, "updatedAt")).reversed();
		String action = p.length > 1 ? p[1] : "";
		String arg = p.length > 2 ? URLDecoder.decode(p[2], StandardCharsets.UTF_8) : "";
		switch (action) {
			case "filter":
				page(call, select(type, o -> true, newest), "page");
				return;
			case "since": {
				String since = call.param(type.equals("Theme") ? "lastThemeUpdate" : "lastWallpaperUpdate", "1970-01-01T00:00:00.000Z");
				long from = Instant.parse(since).toEpochMilli();
				page(call, select(type, o -> time(o, "updatedAt") > from, updated), "page");
				return;
			}
			case "category":
			case "tag":
			case "color": {
				String list = action.equals("category") ? "categories" : action.equals("tag") ? "tags" : "colors";
				int id = intOf(arg);
				page(call, select(type, o -> has(o, list, id), newest), "page");
				return;
			}
			case "locality":
				page(call, select(type, o -> o.get("locality").getAsString().equals("All")
						|| o.get("locality").getAsString().equalsIgnoreCase(arg), newest), "page");
				return;
			case "creator":
				page(call, select(type, o -> o.get("creator").getAsString().equals(arg), newest), "creator");
				return;
			case "search": {
				String q = call.param("query", "").toLowerCase(Locale.ROOT);
				page(call, select(type, o -> o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)
						|| o.get("creator").getAsString().toLowerCase(Locale.ROOT).contains(q)
						|| tagNames(type, o).contains(q), newest), "page");
				return;
			}
			case "master":
				master(call, type, call.bodyJson().getAsJsonObject());
				return;
			default:
		}
		JsonObject item = find(type, arg);
		if (item == null) {
			call.status(404, "{\"message\":\"no such item\"}");
		} else if (action.equals("view")) {
			count(item, "views");
			call.json(item);
		} else if (action.equals("download")) {
			count(item, "downloads");
			JsonObject answer = new JsonObject();
			answer.add("filePath", item.get("filePath"));
			call.json(answer);
		} else if (action.equals("update") && p.length > 3 && p[3].equals("like") && method.equals("PATCH")) {
			count(item, "likes");
			JsonObject answer = new JsonObject();
			answer.add("likes", item.get("likes"));
			call.json(answer);
		}
	}

	private static void count(JsonObject item, String key) {
		item.addProperty(key, item.get(key).getAsInt() + 1);
	}

	private String tagNames(String type, JsonObject item) {
		StringBuilder names = new StringBuilder();
		for (JsonElement t : masters(type).getAsJsonArray("tags")) {
			JsonObject tag = t.getAsJsonObject();
			if (has(item, "tags", tag.get("id").getAsInt())) names.append(tag.get("name").getAsString().toLowerCase(Locale.ROOT)).append(' ');
		}
		return names.toString();
	}

	private JsonObject masters(String type) {
		return store.getAsJsonObject("masters").getAsJsonObject(type);
	}

	/** Masters changed after the times the app sends, each with its count of items. */
	private void master(StandInServer.Call call, String type, JsonObject after) throws IOException {
		String[] since = {"lastTagUpdate", "lastCategoryUpdate", "lastColorUpdate"};
		JsonObject answer = new JsonObject();
		for (int i = 0; i < MASTERS.length; i++) {
			long from = after.has(since[i]) ? Instant.parse(after.get(since[i]).getAsString()).toEpochMilli() : 0L;
			JsonArray changed = new JsonArray();
			for (JsonElement e : masters(type).getAsJsonArray(MASTERS[i])) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				if (time(m, "updatedAt") <= from) continue;
				int id = m.get("id").getAsInt();
				String list = MASTERS[i];
				m.addProperty("count", select(type, o -> has(o, list, id), (a, b) -> 0).size());
				changed.add(m);
			}
			answer.add(MASTERS[i], changed);
		}
		call.json(answer);
	}

	/** The most liked and downloaded items: score = downloads + 2 x likes + views / 10. */
	private void trending(StandInServer.Call call, String type) throws IOException {
		JsonArray out = new JsonArray();
		for (JsonObject o : select(type, x -> true, Comparator.comparingInt(ThemeStoreBackend::score).reversed())) {
			JsonObject t = new JsonObject();
			for (String k : new String[]{"id", "name", "thumbnailPath", "colors"}) t.add(k, o.get(k));
			t.addProperty("trendingScore", score(o));
			out.add(t);
		}
		JsonObject answer = new JsonObject();
		answer.add("items", out);
		call.json(answer);
	}

	private static int score(JsonObject o) {
		return o.get("downloads").getAsInt() + 2 * o.get("likes").getAsInt() + o.get("views").getAsInt() / 10;
	}

	/** Top items for everywhere or the user's country, and the latest update time of each list. */
	private void featured(StandInServer.Call call, String country) throws IOException {
		JsonObject answer = new JsonObject();
		JsonObject config = new JsonObject();
		for (String type : new String[]{"Theme", "Wallpaper"}) {
			JsonArray top = new JsonArray();
			select(type, o -> o.get("isTopItem").getAsBoolean() && (o.get("locality").getAsString().equals("All")
					|| o.get("locality").getAsString().equalsIgnoreCase(country)), (a, b) -> 0).forEach(top::add);
			answer.add(type.equals("Theme") ? "themes" : "wallpapers", top);
			JsonObject times = new JsonObject();
			String[] keys = {"lastTagUpdate", "lastCategoryUpdate", "lastColorUpdate"};
			for (int i = 0; i < MASTERS.length; i++) times.addProperty(keys[i], latest(masters(type).getAsJsonArray(MASTERS[i])));
			times.addProperty("lastUpdate", latest(list(type)));
			times.addProperty("storageUrl", "https://" + FILES_HOST + "/");
			config.add(type, times);
		}
		answer.add("config", config);
		call.json(answer);
	}

	private static String latest(JsonArray items) {
		long max = 0;
		for (JsonElement e : items) max = Math.max(max, time(e.getAsJsonObject(), "updatedAt"));
		return Instant.ofEpochMilli(max).toString();
	}

	/** Theme and wallpaper files: images from data/themestore/files, theme zips built per item. */
	public static final class Files implements StandInServer.Backend {
		private final JsonObject store = StandInServer.json("themestore/store.json").getAsJsonObject();

		@Override
		public String host() {
			return FILES_HOST;
		}

		@Override
		public void handle(StandInServer.Call call) throws IOException {
			String path = call.path.substring(1);
			byte[] bytes = path.startsWith("themes/") ? themeZip(path) : StandInServer.dataBytes("themestore/files/" + path);
			if (bytes == null) {
				call.status(404, "no such file");
			} else {
				call.send(200, path.endsWith(".zip") ? "application/zip" : "image/png", bytes);
			}
		}

		/** A theme pack: theme.json, its wallpaper with its thumbnail and a preview screen, from the item. */
		private byte[] themeZip(String path) throws IOException {
			for (JsonElement e : store.getAsJsonArray("themes")) {
				JsonObject t = e.getAsJsonObject();
				if (!path.equals(t.get("filePath").getAsString())) continue;
				byte[] image = StandInServer.dataBytes("themestore/files/" + t.get("thumbnailPath").getAsString());
				JsonObject json = new JsonObject();
				for (String k : new String[]{"name", "packageName", "version", "creator"}) json.add(k, t.get(k));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(out)) {
					zip.putNextEntry(new ZipEntry("theme.json"));
					zip.write(json.toString().getBytes(StandardCharsets.UTF_8));
					zip.putNextEntry(new ZipEntry("images/single_wallpaper.jpg"));
					zip.write(image);
					zip.putNextEntry(new ZipEntry("images/single_wallpaper_thumb.jpg"));
					zip.write(image);
					zip.putNextEntry(new ZipEntry("preview/screen1.png"));
					zip.write(image);
				}
				return out.toByteArray();
			}
			return null;
		}
	}

	/** The Play theme catalogue: result_main.json lists the sources, each a file of themes. */
	public static final class Catalogue implements StandInServer.Backend {
		@Override
		public String host() {
			return "theme-storage.example";
		}

		@Override
		public void handle(StandInServer.Call call) throws IOException {
			byte[] bytes = StandInServer.dataBytes("themestore" + call.path);
			if (bytes == null || !call.path.endsWith(".json")) return;
			// the themes' images are served by this server's files host
			String json = new String(bytes, StandardCharsets.UTF_8).replace("https://" + FILES_HOST + "/", call.urlOf(FILES_HOST, "/"));
			call.send(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}
	}
}
