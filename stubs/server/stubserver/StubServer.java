// Stand-in for the app's backend hosts: one local server (http 80, https 443) that hands each request to the stand-in registered for its path or its p= parameter.
// stubs/stub.p12 (key for 443, also the JVM trust store) was made once, in /work/main, with:
// keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stub -ext SAN=dns:api.cityguide.example,dns:maps.googleapis.com,dns:www.citta-taxi.example,dns:www.city-guide.example,dns:www.citynightguide.example,dns:www.mobile-service.example,dns:www.taxi-service.example -storetype PKCS12 -keystore stubs/stub.p12 -storepass changeit -keypass changeit
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The Host header is ignored: every host of the code stands for this one backend. A request goes
 * to the handler of the longest registered path prefix, else to the handler of its p= value, else
 * gets 404. Unknown query parameters are left to the handlers, which ignore them.
 */
public final class StubServer {

	/** stubs/ (the folder of the trust store the JVM is given), holding stub.p12 and data/. */
	public static final File DIR = new File(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12")).getAbsoluteFile().getParentFile();
	public static final File DATA = new File(DIR, "data");

	private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<String, HttpHandler>();
	private static final Map<String, HttpHandler> PAGES = new HashMap<String, HttpHandler>();

	// one line per stand-in: route("/path/prefix/", handler) or page("pValue", handler)
	static {
		HttpHandler content = new ContentHandler();
		page("getUpdate", content);
		page("checkUpdate", content);
		page("getFoto", content);
		page("privacy", new PrivacyHandler());
		route("/ws/xml/", new XmlRpcHandler(new TrasportiXmlRpc()));
		route("/maps/api/geocode/json", new GeocodeHandler());
		page("register", new TaxiHandler());
		page("checkPin", new TaxiHandler());
		page("checkUser", new TaxiHandler());
		route("/mobileapplication.php/json/execute", new TaxiHandler());
		route("/cgi-bin/shinystatm.cgi", new ShinyStatHandler());
	}

	private StubServer() {
	}

	static void route(String pathPrefix, HttpHandler handler) {
		ROUTES.put(pathPrefix, handler);
	}

	static void page(String p, HttpHandler handler) {
		PAGES.put(p, handler);
	}

	/**
	 * Starts both servers once per JVM (the flag is a system property, so Robolectric's sandbox
	 * class loaders share it). A port already taken is left to the server that holds it.
	 */
	public static synchronized void start() {
		if (System.getProperty("stubserver.started") != null) {
			return;
		}
		System.setProperty("stubserver.started", "true");
		try {
			HttpServer http = HttpServer.create();
			HttpsServer https = HttpsServer.create();
			char[] password = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(new File(DIR, "stub.p12"));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// SunJSSE reads its EC groups once per JVM from the first "EC" provider: Robolectric's Conscrypt fails on them
			Provider conscrypt = Security.getProvider("Conscrypt");
			int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
			Security.removeProvider("Conscrypt");
			ssl.createSSLEngine();
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, position);
			}
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			bind(http, 80);
			bind(https, 443);
		} catch (Exception e) {
			throw new IllegalStateException("stub server", e);
		}
	}

	private static void bind(HttpServer server, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (BindException e) {
			System.err.println("stub server: port " + port + " is taken, the server there answers");
			return;
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			HttpHandler handler = null;
			String prefix = "";
			for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
				if (path.startsWith(route.getKey()) && route.getKey().length() > prefix.length()) {
					prefix = route.getKey();
					handler = route.getValue();
				}
			}
			if (handler == null) {
				handler = PAGES.get(query(exchange).get("p"));
			}
			if (handler == null) {
				reply(exchange, 404, "text/plain", "no stand-in for " + exchange.getRequestURI());
			} else {
				handler.handle(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(exchange, 500, "text/plain", String.valueOf(e));
			} catch (IOException alreadySent) {
			}
		} finally {
			exchange.close();
		}
	}

	/** The request's query parameters, decoded ("+" is a space); the first of repeated names wins. */
	public static Map<String, String> query(HttpExchange exchange) {
		return parse(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes "a=1&b=x+y" (a query string or a form body). */
	public static Map<String, String> parse(String encoded) {
		Map<String, String> result = new HashMap<String, String>();
		if (encoded == null) {
			return result;
		}
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!result.containsKey(name)) {
				result.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The request body as UTF-8 text. */
	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		reply(exchange, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the servers on their own (for curl, or beside the app in another JVM). */
	public static void main(String[] args) {
		start();
	}
}
