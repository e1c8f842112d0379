package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the trending-searches service of TrendsApiFactory (host trends.example; the code
 * names no real one): GET /trends?geo=CC answers {"geo": CC, "trends": [...]} from
 * data/core/trends.json; a country without trends gets 404.
 */
public final class TrendsBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "trends.example";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!call.path.equals("/trends")) return;
		String geo = call.param("geo", "").toUpperCase();
		JsonElement trends = StandInServer.json("core/trends.json").getAsJsonObject().get(geo);
		if (trends == null) {
			call.status(404, "no trends for " + geo);
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("geo", geo);
		answer.add("trends", trends);
		call.json(answer);
	}
}
