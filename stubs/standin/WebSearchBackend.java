package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Plain stand-in for the web search that a trending tag opens (www.google.com/search?q=; a search
 * engine is not rebuilt): a page of results for the words, the news articles of
 * data/news/articles.json whose title or description holds them, each linked to its page on the
 * news stand-in.
 */
public final class WebSearchBackend implements StandInServer.Backend {
	@Override
	public String host() {
		return "www.google.com";
	}

	@Override
	public void handle(StandInServer.Call call) throws IOException {
		if (!call.path.equals("/search")) return;
		String q = call.param("q", "");
		StringBuilder html = new StringBuilder("<html><head><title>" + q + "</title></head><body><h1>" + q + "</h1>");
		int found = 0;
		for (JsonElement e : StandInServer.json("news/articles.json").getAsJsonArray()) {
			JsonObject a = e.getAsJsonObject();
			String text = (a.get("title").getAsString() + " " + a.get("description").getAsString()).toLowerCase(Locale.ROOT);
			// The whole query must occur as one substring, unlike Google, which matches words
			// separately.
			if (q.isEmpty() || !text.contains(q.toLowerCase(Locale.ROOT))) continue;
			found++;
			html.append("<p><a href=\"").append(call.urlOf("cmmfeed.com", "/backend/news/" + a.get("id").getAsString()))
					.append("\">").append(a.get("title").getAsString()).append("</a></p>");
		}
		html.append(found == 0 ? "<p>No results</p>" : "").append("</body></html>");
		call.send(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}
}
