package de.lanteno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's licence server (activation, trial, deactivation, reactivation and
 * serial look-up), which is not here. It listens on this machine only and refuses every request:
 * activations answer LICENSE_INVALID, trials (POST or GET) TRIAL_NOT_ALLOWED, anything else 404.
 * The program's messages.properties points its licence URLs at it.
 * <p>
 * Usage: java de.lanteno.stubs.LicenseServer [port] (default 8771)
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8771;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::refuse);
        server.start();
        System.out.println("Licence server stand-in refusing every request on " + server.getAddress());
    }

    static void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        // The program asks for a trial by POST, and for a new trial at the welcome page by GET.
        if (!"POST".equals(exchange.getRequestMethod()) && !path.startsWith("/trial")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String status = path.contains("trial") ? "TRIAL_NOT_ALLOWED" : "LICENSE_INVALID";
        byte[] body = ("{\"success\":false,\"errorStatus\":\"" + status + "\",\"validationErrors\":[]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
