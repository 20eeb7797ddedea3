// Stand-in for the Android host's HTTP client URL handling: it percent-encodes what a URL can't carry raw (the taxi calls put JSON in the query), where the JVM's client sends it as it is and the local server refuses it.
package apphost;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

public final class AndroidUrls {

    private static final String RAW = " \"<>{}|\\^`";

    private AndroidUrls() {
    }

    /** Once per JVM (the factory can be set only once); http and https connections then go out encoded. */
    public static synchronized void install() {
        if (System.getProperty("apphost.androidurls") != null) {
            return;
        }
        System.setProperty("apphost.androidurls", "true");
        final URL http;
        final URL https;
        try {
            // made before the factory: a URL made against them keeps the JVM's own handler
            http = new URL("http://localhost/");
            https = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                final URL base = "http".equals(protocol) ? http : "https".equals(protocol) ? https : null;
                if (base == null) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // Resolved against the earlier base, so the JVM's handler opens it, not
                        // this one.
                        return new URL(base, encode(u.toExternalForm())).openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                        return new URL(base, encode(u.toExternalForm())).openConnection(proxy);
                    }

                    @Override
                    protected int getDefaultPort() {
                        return base.getDefaultPort();
                    }
                };
            }
        });
    }

    static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // A '%' that starts an escape stays, so encoded URLs aren't encoded twice.
            boolean escape = b == '%' && !(i + 2 < bytes.length && hex(bytes[i + 1]) && hex(bytes[i + 2]));
            if (b > 0x7e || b < 0x20 || RAW.indexOf(b) >= 0 || escape) {
                sb.append(String.format("%%%02X", b));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static boolean hex(byte b) {
        return Character.digit(b, 16) >= 0;
    }
}
