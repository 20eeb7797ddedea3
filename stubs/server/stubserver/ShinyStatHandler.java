// Stand-in for ShinyStat's hit counter (cgi-bin/shinystatm.cgi): keeps the query of every hit it gets, for tests to read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The hits are kept in the system properties, so the copies of this class in Robolectric's
 * sandboxes share them with the running server.
 */
public class ShinyStatHandler implements HttpHandler {

	/** The hits got so far, oldest first, each as its decoded query parameters. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> hits() {
		synchronized (System.getProperties()) {
			Object hits = System.getProperties().get("stubserver.shinystat.hits");
			if (hits == null) {
				hits = new ArrayList<Map<String, String>>();
				System.getProperties().put("stubserver.shinystat.hits", hits);
			}
			return (List<Map<String, String>>) hits;
		}
	}

	/** A copy of the hits whose CODE is the given one ("002": a view), oldest first. */
	public static List<Map<String, String>> hits(String code) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		synchronized (System.getProperties()) {
			for (Map<String, String> hit : hits()) {
				if (code.equals(hit.get("CODE"))) {
					result.add(hit);
				}
			}
		}
		return result;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> hit = StubServer.query(exchange);
		synchronized (System.getProperties()) {
			hits().add(hit);
		}
		StubServer.reply(exchange, 200, "text/plain", "OK");
	}
}
