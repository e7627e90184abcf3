/*
 * Checks that the post overload with a body sends that body as JSON in both RestClient variants.
 * bodyReceived starts a local HttpServer on a free port and records the raw request body as UTF-8.
 * It hands the URL to the sender, then stops the server and returns what arrived.
 */
package de.lanteno.media.components.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

/**
 * A request built from the post overload that takes a body goes out with that body as JSON, in
 * this package's client and in the rest package's copy.
 */
class RestRequestTest {

    @Test
    void postWithABodySendsTheBody() throws Exception {
        // A single-entry map gives JSON with one fixed key order, so the exact string
        // {"text":"done"} can be compared.
        assertEquals("{\"text\":\"done\"}", bodyReceived(url -> RestClient.create(HttpClients.createDefault())
                .execute(RestRequest.post(url, Void.class, Collections.singletonMap("text", "done")).build())));
    }

    @Test
    void restPostWithABodySendsTheBody() throws Exception {
        assertEquals("{\"text\":\"done\"}", bodyReceived(url -> de.lanteno.media.components.rest.RestClient.of(HttpClients.createDefault())
                .execute(de.lanteno.media.components.rest.RestRequest.post(url, Void.class, Collections.singletonMap("text", "done")).build())));
    }

    private static String bodyReceived(Consumer<String> send) throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 status with no response body, which suits the Void
            // response type.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The sender must finish its request before it returns, because the server is stopped
            // right after.
            send.accept("http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
        } finally {
            server.stop(0);
        }
        // The result is null if no request reached /hook.
        return received.get();
    }
}
