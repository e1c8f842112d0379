package standin;

import java.io.IOException;

/**
 * Stand-in for the file host of the weather screen's city database: GET uploads/<name> serves
 * data/weather/<name>. locations_cloud.zip holds locations_cloud.db, an SQLite file with the table
 * cities(id, cnt, name, lat, lon) of a few cities.
 */
public final class CityFilesBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "files.example";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!call.path.startsWith("/uploads/") || call.path.contains("..")) return;
		byte[] bytes = StandInServer.dataBytes("weather/" + call.path.substring("/uploads/".length()));
		if (bytes != null) call.send(200, "application/zip", bytes);
	}
}
