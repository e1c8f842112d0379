package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for OpenWeatherMap's current-weather call, GET data/2.5/weather?lat&lon&units&appid:
 * answers with the readings of the nearest place in data/weather/places.json, the temperature and
 * wind in the asked units (imperial: °F and mph; metric: °C and m/s; else kelvin), sunrise and
 * sunset of today in the place's time zone, and dt as now. No key or a revoked key gets 401.
 */
public final class OpenWeatherMapBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "api.openweathermap.org";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!call.path.equals("/data/2.5/weather")) return;
		JsonObject data = StandInServer.json("weather/places.json").getAsJsonObject();
		String key = call.param("appid", "");
		for (JsonElement revoked : data.getAsJsonArray("revoked_keys")) {
			if (revoked.getAsString().equals(key)) key = "";
		}
		if (key.isEmpty()) {
			call.send(401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key\"}".getBytes());
			return;
		}
		double lat = Double.parseDouble(call.param("lat", "0"));
		double lon = Double.parseDouble(call.param("lon", "0"));
		JsonObject place = null;
		double best = Double.MAX_VALUE;
		for (JsonElement e : data.getAsJsonArray("places")) {
			JsonObject p = e.getAsJsonObject();
			double d = distanceKm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
			if (d < best) {
				best = d;
				place = p;
			}
		}
		String units = call.param("units", "").toLowerCase();
		int tz = place.get("timezone").getAsInt();
		long now = System.currentTimeMillis() / 1000;
		long localMidnight = Math.floorDiv(now + tz, 86400) * 86400 - tz;

		JsonObject out = new JsonObject();
		JsonObject coord = new JsonObject();
		coord.addProperty("lat", Math.round(lat * 10000) / 10000.0);
		coord.addProperty("lon", Math.round(lon * 10000) / 10000.0);
		out.add("coord", coord);
		JsonObject weather = new JsonObject();
		weather.add("id", place.get("id"));
		weather.add("main", place.get("main"));
		weather.add("description", place.get("description"));
		JsonArray weathers = new JsonArray();
		weathers.add(weather);
		out.add("weather", weathers);
		JsonObject main = new JsonObject();
		main.addProperty("temp", temperature(place.get("temp").getAsDouble(), units));
		main.addProperty("feels_like", temperature(place.get("feels_like").getAsDouble(), units));
		main.add("humidity", place.get("humidity"));
		out.add("main", main);
		out.add("visibility", place.get("visibility"));
		JsonObject wind = new JsonObject();
		double speed = place.get("wind_speed").getAsDouble();
		wind.addProperty("speed", units.equals("imperial") ? Math.round(speed * 2.23694 * 100) / 100.0 : speed);
		wind.add("deg", place.get("wind_deg"));
		out.add("wind", wind);
		JsonObject clouds = new JsonObject();
		clouds.add("all", place.get("clouds"));
		out.add("clouds", clouds);
		out.addProperty("dt", now);
		JsonObject sys = new JsonObject();
		sys.add("country", place.get("country"));
		sys.addProperty("sunrise", localMidnight + seconds(place.get("sunrise").getAsString()));
		sys.addProperty("sunset", localMidnight + seconds(place.get("sunset").getAsString()));
		out.add("sys", sys);
		out.addProperty("timezone", tz);
		out.add("name", place.get("name"));
		out.addProperty("cod", 200);
		call.json(out);
	}

	private static double temperature(double celsius, String units) {
		double t = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
		return Math.round(t * 100) / 100.0;
	}

	private static long seconds(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 3600L + Integer.parseInt(p[1]) * 60L;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}
}
