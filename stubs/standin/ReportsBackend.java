package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-report server (host reports.example): POST /api/v1/report keeps each
 * report it gets (a JSON object with errorcontent and the device's details) and answers 200; any
 * other path or a report without errorcontent gets 400.
 */
public final class ReportsBackend implements StandInServer.Backend {
	/** The reports received, oldest first. */
	public static final List<JsonObject> REPORTS = Collections.synchronizedList(new ArrayList<>());

	@Override
	public String host() {
		return "reports.example";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!"POST".equals(call.method) || !call.path.equals("/api/v1/report")) {
			call.status(400, "unknown request");
			return;
		}
		JsonObject report = call.bodyJson().getAsJsonObject();
		if (!report.has("errorcontent")) {
			call.status(400, "no errorcontent");
			return;
		}
		REPORTS.add(report);
		call.json("{\"status\":\"ok\",\"count\":" + REPORTS.size() + "}");
	}
}
