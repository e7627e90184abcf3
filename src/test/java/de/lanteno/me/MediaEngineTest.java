package de.lanteno.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The engine started as MediaEngine.main starts it (frameworks initialised first, then the Spring
 * application) on this machine with no licence.
 */
class MediaEngineTest {

    @TempDir
    static Path appDir;

    static ConfigurableApplicationContext engine;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // the system app dir is an installer's folder: the storage opens it only when it exists
        Files.createDirectories(appDir.resolve("system"));
        MediaEngineConfig.initialize(new String[] {"--me.app.dir", appDir.resolve("application").toString(),
                "--me.system.app.dir", appDir.resolve("system").toString()});
        engine = new SpringApplication(MediaEngine.class).run("--server.port=0", "--de.lanteno.me.secure-endpoints=false");
        port = ((WebServerApplicationContext) engine).getWebServer().getPort();
    }

    @AfterAll
    static void stop() {
        if (engine != null) {
            engine.close();
        }
    }

    private static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void metadataOfAFileIsRefusedWithoutLicence() throws Exception {
        Path clip = Files.writeString(appDir.resolve("clip.mov"), "not a movie");
        HttpResponse<String> response = get("/api/v2/metadata?uri=" + clip.toUri());
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("general.unlicensedFeature"), response.body());
    }
}
