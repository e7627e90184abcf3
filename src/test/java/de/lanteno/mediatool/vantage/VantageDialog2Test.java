/*
 * Serves the two workflow REST calls from a local HTTP server, stores a description for a clip
 * through MetadataServices, and builds a VantageDialog2 for that clip. Selecting the only workflow
 * loads its job inputs, whose single variable is named Description. generatePrompt for that
 * variable must return the clip's stored description. The clip's reel is stored as well but is not
 * the expected prompt.
 */
package de.lanteno.mediatool.vantage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.lanteno.base.Version;
import de.lanteno.content.RegularFile;
import de.lanteno.datastore.DataStore;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.http.UserAgent;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.media.components.telestream.VantageJobInputsVariable;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.swing2.Selections;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.ListChangeListener;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A workflow's description field is offered the item's description, read from its metadata.
 */
class VantageDialog2Test {

    @AfterEach
    void clearStorage() {
        MetadataServices.clear();
    }

    @Test
    void descriptionFieldGetsTheItemsDescription(@TempDir Path dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Rest/Workflows", exchange -> {
            // Any path ending in JobInputs gets one media slot and one string variable named
            // Description, while every other path under the context gets a list with one workflow.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/JobInputs")
                    ? "{\"Medias\":[{\"Identifier\":\"m1\",\"Name\":\"Source\",\"Files\":[]}],\"Labels\":[],\"Attachments\":[],"
                    + "\"Variables\":[{\"Identifier\":\"v1\",\"Name\":\"Description\",\"TypeCode\":\"String\"}]}"
                    : "{\"Workflows\":[{\"Identifier\":\"w1\",\"Name\":\"Deliver\",\"State\":1}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // The exchange is closed after writing so the client sees the end of the response.
            exchange.close();
        });
        server.start();
        try {
            UserAgent.initialize("MediaTool", Version.parse("1.0"));
            MetadataServices services = new MetadataServices(dir);
            // The server address, the port and an empty path mapping are written to the Vantage
            // settings namespace, which reaches the service below through services.config.
            DataStore vantageSettings = services.config.getSettings().namespace(VantageService.SETTINGS_SECTION);
            vantageSettings.putString(VantageService.SERVER_ADDRESS_KEY, "127.0.0.1");
            vantageSettings.putString(VantageService.SERVER_PORT_KEY, String.valueOf(server.getAddress().getPort()));
            vantageSettings.putStringMap(VantageService.PATH_MAPPING_KEY, Collections.emptyMap());
            RegularFile clip = FileUtils.toItem(Files.write(dir.resolve("a.mov"), new byte[]{1}).toFile());
            DescriptiveMetaData metaData = new DescriptiveMetaData();
            metaData.setDescription("Harbour at dawn");
            metaData.setReel("A001");
            services.store.saveMetadataForContext(clip, metaData);

            AtomicReference<VantageDialog2> model = new AtomicReference<>();
            CountDownLatch loaded = new CountDownLatch(1);
            SwingUtilities.invokeAndWait(() -> {
                model.set(new VantageDialog2(new VantageService(services.config, null, null), services.config, null,
                        services.store, Selections.single(clip)));
                // Each change to the sorted workflow list selects its first entry, and the test
                // relies on that selection leading to the job inputs being set.
                model.get().getSortedWorkflows().addListener((ListChangeListener<Object>) change ->
                        model.get().selectedWorkflowProperty().set(model.get().getSortedWorkflows().get(0)));
                // The latch opens on the first change of the selected job inputs, so the await
                // below fails after 20 seconds if no inputs arrive.
                model.get().selectedJobInputsProperty().addListener((property, old, inputs) -> loaded.countDown());
            });
            assertTrue(loaded.await(20, TimeUnit.SECONDS));

            // Index 0 is the only variable the server lists, Description.
            VantageJobInputsVariable<?> description = model.get().selectedJobInputsProperty().get().getVariables().get(0);
            assertEquals("Harbour at dawn", model.get().generatePrompt(description));
        } finally {
            // The server is stopped in finally so its port and thread are released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
