package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the geo-IP service of TrendsApiFactory (host geo.example; the code names no real
 * one). It places the caller by its address (the X-Forwarded-For header, else this machine's
 * 127.0.0.1 or the address the setting "standin.geo.caller" gives, or ?ip=) through the address prefixes of data/core/geo.json, and answers in the two
 * shapes UserLocInfo reads: GET /json flat, GET /geoip/city nested by location, city, subdivisions
 * and country. An address no prefix matches gets 404.
 */
public final class GeoBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "geo.example";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		String ip = call.param("ip", call.headers.getOrDefault("x-forwarded-for",
				System.getProperty("standin.geo.caller", "127.0.0.1")));
		JsonObject place = null;
		for (JsonElement e : StandInServer.json("core/geo.json").getAsJsonObject().getAsJsonArray("places")) {
			if (ip.startsWith(e.getAsJsonObject().get("ip").getAsString())) {
				place = e.getAsJsonObject();
				break;
			}
		}
		if (!call.path.equals("/json") && !call.path.equals("/geoip/city")) return;
		if (place == null) {
			call.status(404, "no place known for " + ip);
			return;
		}
		if (call.path.equals("/json")) {
			JsonObject flat = new JsonObject();
			flat.addProperty("ip", ip);
			for (String key : new String[]{"latitude", "longitude", "country", "city", "region"}) {
				flat.add(key, place.get(key));
			}
			call.json(flat);
			return;
		}
		JsonObject answer = new JsonObject();
		JsonObject location = new JsonObject();
		location.add("latitude", place.get("latitude"));
		location.add("longitude", place.get("longitude"));
		answer.add("location", location);
		answer.add("city", named(place.get("city").getAsString()));
		JsonArray subdivisions = new JsonArray();
		subdivisions.add(named(place.get("region").getAsString()));
		answer.add("subdivisions", subdivisions);
		JsonObject country = named(place.get("country_name").getAsString());
		country.add("iso_code", place.get("country"));
		answer.add("country", country);
		call.json(answer);
	}

	private static JsonObject named(String name) {
		JsonObject names = new JsonObject();
		names.addProperty("en", name);
		JsonObject o = new JsonObject();
		o.add("names", names);
		return o;
	}
}
