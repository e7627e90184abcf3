package de.lanteno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's servers that the program's messages.properties points at this machine,
 * which are not here. It listens on this machine only.
 * <ul>
 * <li>Licence (activation, trial, deactivation, reactivation, serial look-up): refuses every
 * request; activations answer LICENSE_INVALID, trials (POST or GET) TRIAL_NOT_ALLOWED.</li>
 * <li>Feedback (POST /feedback): keeps each report as a file feedback-N.txt in its folder (the
 * request's content type, a blank line, then the multipart body as sent).</li>
 * <li>Announcements (/announcements), latest version (/version/{platform}/{oemId}), the update
 * feed (/update/{os}/{oemId}) and any other GET, such as an announcement's page that its url names:
 * the file of the request's path below its folder (e.g. announcements, version/linux/lanteno,
 * update/linux/lanteno). Without such a file there is no announcement ({"available":false}), an
 * update feed without items, and 404 for anything else, the latest version included.</li>
 * </ul>
 * A POST to any other path answers 404.
 * <p>
 * Usage: java de.lanteno.stubs.LicenseServer [port [folder]] (default 8771 and a new temporary
 * folder, named at the start)
 */
public final class LicenseServer {

    private static final String EMPTY_FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>Updates</title><link>http://127.0.0.1/</link><description>no updates</description></channel></rss>\n";

    private static Path folder;
    private static final AtomicInteger reports = new AtomicInteger();

    private LicenseServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8771;
        folder = (args.length > 1 ? Files.createDirectories(Paths.get(args[1]))
                : Files.createTempDirectory("lanteno-servers")).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::answer);
        server.start();
        System.out.println("Licence server stand-in refusing every licence request on " + server.getAddress()
                + "; feedback, announcements, versions and update feeds in " + folder);
    }

    static void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.startsWith("/license") || path.startsWith("/trial")) {
            refuse(exchange, path, post);
        } else if (post && path.equals("/feedback")) {
            keepReport(exchange, body);
        } else if (!post) {
            serveFile(exchange, path);
        } else {
            send(exchange, 404, null, null);
        }
    }

    // The program asks for a trial by POST, and for a new trial at the welcome page by GET.
    private static void refuse(HttpExchange exchange, String path, boolean post) throws IOException {
        if (!post && !path.startsWith("/trial")) {
            send(exchange, 404, null, null);
            return;
        }
        String status = path.contains("trial") ? "TRIAL_NOT_ALLOWED" : "LICENSE_INVALID";
        send(exchange, 200, "application/json; charset=utf-8",
                ("{\"success\":false,\"errorStatus\":\"" + status + "\",\"validationErrors\":[]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void keepReport(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Path file;
        do {
            file = folder.resolve("feedback-" + reports.incrementAndGet() + ".txt");
        } while (Files.exists(file));
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(("Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
        }
        System.out.println("Feedback report kept in " + file);
        send(exchange, 200, null, null);
    }

    private static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = folder.resolve(path.substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            String type = path.startsWith("/update/") ? "application/rss+xml"
                    : path.endsWith(".html") ? "text/html" : "application/json";
            send(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(file));
        } else if (path.equals("/announcements")) {
            send(exchange, 200, "application/json; charset=utf-8", "{\"available\":false}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/update/")) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", EMPTY_FEED.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, null, null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
