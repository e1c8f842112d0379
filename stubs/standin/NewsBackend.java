package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the news backend, under /backend/api/v1/premium/ of its host (cmmfeed.com, and
 * newsfeed.example for the older client): "init" gives a client id; "news" pages the articles of
 * data/news/articles.json in the asked language (hl), newest first, each published its "minutes"
 * before now; "report-reasons" lists data/news/reasons.json; "report-news" keeps each report of a
 * known article with a known reason. Each article reads as a page under /backend/news/&lt;id&gt;; its
 * image and source logo are served under /backend/uploads/.
 */
public final class NewsBackend implements StandInServer.Backend {
	private static final String API = "/backend/api/v1/premium/";
	/** Reports received by either host, as sent. */
	public static final List<JsonObject> REPORTS = Collections.synchronizedList(new ArrayList<>());
	private static final AtomicInteger CLIENTS = new AtomicInteger();

	private final String host;

	public NewsBackend(String host) {
		this.host = host;
	}

	@Override
	public String host() {
		return host;
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (call.path.startsWith("/backend/uploads/")) {
			byte[] png = StandInServer.dataBytes("news/" + call.path.substring("/backend/uploads/".length()));
			if (png != null) call.send(200, "image/png", png);
			return;
		}
		if (call.path.startsWith("/backend/news/")) {
			article(call, call.path.substring("/backend/news/".length()));
			return;
		}
		if (!call.path.startsWith(API)) return;
		switch (call.path.substring(API.length())) {
			case "init":
				JsonObject data = new JsonObject();
				data.addProperty("clientId", "client-" + CLIENTS.incrementAndGet());
				call.json(answer(true, data));
				break;
			case "news":
				news(call);
				break;
			case "report-reasons":
				call.json(answer(true, StandInServer.json("news/reasons.json")));
				break;
			case "report-news":
				report(call);
				break;
			default:
		}
	}

	private void news(StandInServer.Call call) throws IOException {
		String lang = call.param("hl", "");
		int page = Integer.parseInt(call.param("page", "0"));
		int size = Math.max(1, Integer.parseInt(call.param("size", "10")));
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : StandInServer.json("news/articles.json").getAsJsonArray()) {
			if (e.getAsJsonObject().get("language").getAsString().equals(lang)) found.add(e.getAsJsonObject());
		}
		found.sort(Comparator.comparingInt(a -> a.get("minutes").getAsInt()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		JsonArray content = new JsonArray();
		for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
			JsonObject a = found.get(i);
			int id = a.get("id").getAsInt();
			JsonObject n = new JsonObject();
			n.addProperty("id", id);
			n.addProperty("title", a.get("title").getAsString());
			n.addProperty("description", a.get("description").getAsString());
			n.addProperty("image", call.urlOf(host, "/backend/uploads/image" + (id % 3) + ".png"));
			n.addProperty("link", "/news/" + id);
			n.addProperty("published_at", format.format(new Date(now - a.get("minutes").getAsLong() * 60_000)));
			JsonArray media = new JsonArray();
			media.add(a.get("category").getAsString());
			n.add("media", media);
			n.addProperty("source_name", a.get("source").getAsString());
			n.addProperty("category_name", a.get("category").getAsString());
			n.addProperty("language", lang);
			n.addProperty("source_logo", call.urlOf(host, "/backend/uploads/logo.png"));
			n.addProperty("feed_id", 1);
			n.addProperty("source_id", Math.abs(a.get("source").getAsString().hashCode() % 1000));
			content.add(n);
		}
		JsonObject data = new JsonObject();
		data.add("content", content);
		data.addProperty("page", page);
		data.addProperty("size", size);
		data.addProperty("totalElements", found.size());
		data.addProperty("totalPages", (found.size() + size - 1) / size);
		call.json(answer(true, data));
	}

	private void article(StandInServer.Call call, String id) throws IOException {
		for (JsonElement e : StandInServer.json("news/articles.json").getAsJsonArray()) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("id").getAsString().equals(id)) {
				String html = "<html><head><title>" + a.get("title").getAsString() + "</title></head><body><h1>"
						+ a.get("title").getAsString() + "</h1><p>" + a.get("description").getAsString() + "</p></body></html>";
				call.send(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
		}
	}

	private void report(StandInServer.Call call) throws IOException {
		JsonObject report = call.bodyJson().getAsJsonObject();
		boolean known = false;
		for (JsonElement e : StandInServer.json("news/articles.json").getAsJsonArray()) {
			known |= e.getAsJsonObject().get("id").getAsInt() == report.get("articleId").getAsInt();
		}
		boolean reason = false;
		for (JsonElement e : StandInServer.json("news/reasons.json").getAsJsonArray()) {
			reason |= e.getAsJsonObject().get("id").getAsInt() == report.get("reasonId").getAsInt();
		}
		if (known && reason) REPORTS.add(report);
		call.json(answer(known && reason, null));
	}

	private static JsonObject answer(boolean success, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		o.addProperty("message", success ? "" : "unknown article or reason");
		if (data != null) o.add("data", data);
		return o;
	}
}
