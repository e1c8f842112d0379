package standin;

import java.io.IOException;

/**
 * Stand-in for the app's remote config, GET uploads/cmmconfig/appconfig_main.json: games with
 * their banners and locales, the news feed settings, and the weather key list under "code" and
 * "wcode" (kept as is: the app passes it on without decoding, and the weather stand-in takes any
 * key that its data does not list as revoked), the game URLs on this server's game host. From
 * data/weather/appconfig_main.json.
 */
public final class AppConfigBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "launcher-files.example";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (call.path.equals("/uploads/cmmconfig/appconfig_main.json")) {
			// the games and their banners are served by this server's game host
			call.json(StandInServer.data("weather/appconfig_main.json")
					.replace("https://" + GamesBackend.HOST + "/", call.urlOf(GamesBackend.HOST, "/")));
		}
	}
}
