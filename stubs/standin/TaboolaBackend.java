package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for Taboola's recommendations REST service (an ad and content service),
 * POST /2.0/json/&lt;publisher&gt;/recommendations.get: it opens or keeps the session and answers each
 * asked placement with no items.
 */
public final class TaboolaBackend implements StandInServer.Backend {
	private static final AtomicInteger SESSIONS = new AtomicInteger();

	@Override
	public String host() {
		return "api.taboola.com";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!call.method.equals("POST") || !call.path.endsWith("/recommendations.get")) return;
		JsonObject request = call.bodyJson().getAsJsonObject();
		String session = request.getAsJsonObject("user").get("session").getAsString();
		JsonObject user = new JsonObject();
		user.addProperty("session", session.equals("init") ? "session-" + SESSIONS.incrementAndGet() : session);
		JsonArray placements = new JsonArray();
		for (JsonElement p : request.getAsJsonArray("placements")) {
			JsonObject placement = new JsonObject();
			placement.addProperty("name", p.getAsJsonObject().get("name").getAsString());
			placement.addProperty("id", String.valueOf(placements.size()));
			placement.addProperty("ui", "");
			placement.add("list", new JsonArray());
			JsonObject events = new JsonObject();
			events.addProperty("visible", "");
			placement.add("events", events);
			placements.add(placement);
		}
		JsonObject answer = new JsonObject();
		answer.add("user", user);
		answer.add("placements", placements);
		call.json(answer);
	}
}
