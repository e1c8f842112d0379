package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Plain stand-in for the game host of the app config (games.example; a game's server is not
 * rebuilt): each enabled game of data/weather/appconfig_main.json answers at its URL's path with a
 * page naming the game, and each of its banners with a picture (a theme store thumbnail).
 */
public final class GamesBackend implements StandInServer.Backend {
	static final String HOST = "games.example";

	@Override
	public String host() {
		return HOST;
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		String url = "https://" + HOST + call.path;
		for (JsonElement e : StandInServer.json("weather/appconfig_main.json").getAsJsonObject().getAsJsonArray("games")) {
			JsonObject game = e.getAsJsonObject();
			if (!game.get("enable").getAsBoolean()) continue;
			if (game.get("url").getAsString().equals(url)) {
				String name = game.get("type").getAsString();
				call.send(200, "text/html; charset=utf-8", ("<html><head><title>" + name + "</title></head><body><h1>"
						+ name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			for (JsonElement b : game.getAsJsonArray("banners")) {
				if (b.getAsJsonObject().get("url").getAsString().equals(url)) {
					call.send(200, "image/png", StandInServer.dataBytes("themestore/files/thumbs/retro_wave.png"));
					return;
				}
			}
		}
	}
}
