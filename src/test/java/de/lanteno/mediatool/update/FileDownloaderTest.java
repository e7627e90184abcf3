/*
 * Starts a loopback HTTP server that answers requests for the file with the full content and
 * status 200, leaves the first 500 bytes already on disk, and runs the downloader as a resume. The
 * file must end up byte-for-byte equal to the content, not 500 bytes followed by the whole body
 * again.
 */
package de.lanteno.mediatool.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A partly downloaded update file is resumed from a local server that ignores the range and sends
 * the whole file.
 */
class FileDownloaderTest {

    private final byte[] content = new byte[1500];
    private HttpServer server;
    private URL url;

    @BeforeEach
    void startServer() throws Exception {
        for (int i = 0; i < content.length; i++) {
            // The bytes cycle through 0 to 255, so a misplaced or duplicated block changes the
            // content.
            content[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.zip", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        url = new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), "/update.zip");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void resumedDownloadKeepsTheFileWhole() throws Exception {
        Path folder = Files.createTempDirectory("download");
        Files.write(folder.resolve("update.zip"), Arrays.copyOf(content, 500));
        FileDownloader downloader = new FileDownloader(url, folder.toFile(), content.length);
        downloader.start3();
        // Polls at most 100 times 50 ms, about five seconds, while the state stays Downloading.
        // The state is read before cancel so that cancelling cannot change what is asserted.
        for (int i = 0; i < 100 && downloader.getState() == DownloadState.Downloading; i++) {
            Thread.sleep(50);
        }
        DownloadState state = downloader.getState();
        downloader.cancel();
        assertEquals(DownloadState.Complete, state);
        assertArrayEquals(content, Files.readAllBytes(downloader.getTargetFile().toPath()));
    }
}
