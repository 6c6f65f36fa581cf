/*
 * Stand-in for the events server (api.events-service.example): HTTPS on this machine, port 443,
 * with the build's key (target/events-tls.p12; the build's hosts file points the name here).
 * POST /api/events checks the "NEB " + Base64(HMAC-SHA256) signature of the body (401), wants a
 * message with events (400), then keeps the events and answers with the status `answer` (200).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EventsServerStandIn {

    /** The signing key that the app's transmitter names. */
    static final String KEY = "HMAC_SECRET_KEY_PLACEHOLDER";

    /** The senderId of each message kept, and the events of them all. */
    public final List<String> senders = new CopyOnWriteArrayList<>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** The status a valid message is answered with; another one plays a failing server. */
    public volatile int answer = 200;
    private final HttpsServer server;

    public EventsServerStandIn() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("events.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/events", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!("NEB " + sign(body)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            JsonObject message = message(new String(body, StandardCharsets.UTF_8));
            status = message == null ? 400 : answer;
            if (status == 200) {
                senders.add(message.get("senderId").getAsString());
                for (JsonElement event : message.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** A message {"senderId": ..., "events": [...]} with events, or null for anything else. */
    private static JsonObject message(String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            JsonArray events = message.getAsJsonArray("events");
            return message.has("senderId") && events != null && events.size() > 0 ? message : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
