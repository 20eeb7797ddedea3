// Stand-in for the taxi service's privacy page (p=privacy): serves stubs/data/privacy_<lang>.html, Italian unless lang=en.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class PrivacyHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String lang = "en".equals(StubServer.query(exchange).get("lang")) ? "en" : "it";
		File page = new File(StubServer.DATA, "privacy_" + lang + ".html");
		StubServer.reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
	}
}
