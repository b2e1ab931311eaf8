package com.calrirel.camon;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Host stand-in for Google's API servers, which this host cannot reach: a loopback HTTP server
 * answers each API path with the JSON a test gives, the account's token is granted without Play
 * services, and the API clients' requests go to the loopback server. Tests that use it run with
 * @Config(shadows = {HostYouTube.Token.class, HostYouTube.Transport.class}, instrumentedPackages =
 * {"com.google.api.client.googleapis.extensions.android.gms.auth", "com.google.api.client.http.javanet"}).
 */
public final class HostYouTube implements AutoCloseable {

    private static volatile int sPort;
    private final HttpServer mServer;

    /**
     * Answers each path (without its query) with its JSON body; a body that is not JSON is a
     * server's error page. As the API does, a stream request without the id of one is refused.
     */
    public HostYouTube(Map<String, String> answers) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath());
            String query = exchange.getRequestURI().getQuery();
            int status = body == null ? 404 : body.startsWith("{") ? 200 : 503;
            if (exchange.getRequestURI().getPath().endsWith("/liveStreams") && !query.contains("id=")) {
                body = "{\"error\":{\"code\":400,\"message\":\"No filter selected\"}}";
                status = 400;
            }
            byte[] bytes = (body != null ? body : "{\"error\":{\"code\":404,\"message\":\"not found\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", status == 503 ? "text/html" : "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        sPort = mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    @Implements(value = GoogleAccountCredential.class, isInAndroidSdk = false)
    public static class Token {
        @Implementation
        protected String getToken() {
            return "token";
        }
    }

    @Implements(value = NetHttpTransport.class, isInAndroidSdk = false)
    public static class Transport {
        @RealObject
        private NetHttpTransport mReal;

        @Implementation
        protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
            return reflector(TransportReflector.class, mReal)
                    .buildRequest(method, url.replaceFirst("^https://[^/]+", "http://127.0.0.1:" + sPort));
        }
    }

    @ForType(NetHttpTransport.class)
    interface TransportReflector {
        @Direct
        LowLevelHttpRequest buildRequest(String method, String url);
    }
}
