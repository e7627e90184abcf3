/*
 * Starts the whole engine once for the class, on a free port and with secure endpoints turned off,
 * inside a temporary app folder. The tests check live HTTP behaviour and also call service beans
 * taken straight from the Spring context. The HTTP tests go through get and send. The other tests
 * skip the controllers and call the beans the endpoints use, so they can run even though the
 * endpoints refuse without a licence. Each movie test writes its own four-frame MJPEG clip into a
 * separate folder, and the context is closed after all tests.
 */
package de.lanteno.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.me.metadata.TranscodingPresetLoader;
import de.lanteno.me.metadata2.MetaDataMapper;
import de.lanteno.me.metadata2.MetaDataV2Mapper;
import de.lanteno.me.resource.AVMetaData;
import de.lanteno.me.resource.AVMetaDataV2;
import de.lanteno.me.resource.TranscodingOutput;
import de.lanteno.me.resource.VideoStreamMetaData;
import de.lanteno.me.util.OutputFileResolver;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.components.extraction2.ExtractionConfig;
import de.lanteno.media.components.extraction2.ImageFormat;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The engine started as MediaEngine.main starts it (FFmpeg binding and frameworks first, then the
 * Spring application) on this machine with no licence; its jobs are tried behind the licence gate.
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
        // getInstance is called only for its side effect, and its result is not kept.
        FfmpegBuild.getInstance(); // loads the FFmpeg binding, as main does before its build check
        // The config is initialized before the Spring application starts, with both app folders
        // pointing into the temporary folder.
        MediaEngineConfig.initialize(new String[] {"--me.app.dir", appDir.resolve("application").toString(),
                "--me.system.app.dir", appDir.resolve("system").toString()});
        // Port 0 asks the embedded server for any free port, and the actual port is read back on
        // the next line.
        engine = new SpringApplication(MediaEngine.class).run("--server.port=0", "--de.lanteno.me.secure-endpoints=false");
        port = ((WebServerApplicationContext) engine).getWebServer().getPort();
    }

    @AfterAll
    static void stop() {
        // engine is still null if start failed before run returned, so there is nothing to close.
        if (engine != null) {
            engine.close();
        }
    }

    private static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(pathAndQuery, "GET");
    }

    /**
     * Each call builds a new client, sends no body whatever the method, and reads the response
     * body as a string for the assertions.
     */
    private static HttpResponse<String> send(String pathAndQuery, String method) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery))
                        .method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A movie of four 32x16 frames at one frame a second. */
    private static RegularFile movie(String name) throws Exception {
        // Each clip gets its own <name>.d folder, so clips from different tests never share a
        // folder.
        return FileHelper.asItem(TestMovies.mjpegMovie(Files.createDirectories(appDir.resolve(name + ".d")), name, 4).toFile());
    }

    @Test
    void metadataOfAFileIsRefusedWithoutLicence() throws Exception {
        // The file holds text rather than a movie, and a 403 is still expected because the request
        // is refused at the licence check.
        Path clip = Files.writeString(appDir.resolve("clip.mov"), "not a movie");
        // The file URI is passed unencoded as the uri query parameter.
        HttpResponse<String> response = get("/api/v2/metadata?uri=" + clip.toUri());
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("general.unlicensedFeature"), response.body());
    }

    /** What the metadata endpoints map after their licence check: the program's cache, read in the engine's model. */
    @Test
    void metadataOfAMovieAsBothVersionsReportIt() throws Exception {
        RegularFile clip = movie("meta.mov");
        MediaFile file = engine.getBean(MediaCacheManager.class).getMetadata(clip, MediaFile.class);

        AVMetaData v1 = engine.getBean(MetaDataMapper.class).toAvMetaData(file, null);
        assertEquals(4.0, v1.duration().doubleValue());
        assertEquals(0.0, v1.startTime().doubleValue());
        VideoStreamMetaData video = v1.videoStreams().getFirst();
        assertEquals(32, video.width());
        assertEquals(16, video.height());
        assertEquals(1.0, video.sar().doubleValue());
        // A sample aspect ratio of 1 on 32x16 pixels gives a display aspect ratio of 32/16 = 2.0.
        assertEquals(2.0, video.displayAspectRatio().doubleValue());

        // The V2 mapping takes the item's file size as well as the parsed file.
        AVMetaDataV2 v2 = engine.getBean(MetaDataV2Mapper.class).toAvMetaDataV2(file, clip.getSize(), null);
        assertEquals(4.0, v2.duration().seconds());
        assertEquals(0.0, v2.startTime().seconds());
        // no camera-card folder around it
        assertNull(engine.getBean(MediaCacheManager.class).detectMediaContainer(clip, false, true));
    }

    /** The single-thumbnail job after its licence check: the first frame, scaled and encoded. */
    @Test
    void thumbnailOfAMovieIsAnImageOfItsFrame() throws Exception {
        MediaBuffer thumbnail = engine.getBean(MediaCacheManager.class).extractThumbnail(movie("thumb.mov"),
                ExtractionConfig.builder().setTargetDimension(16, 8).setScalingStrategy(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO).setFormat(ImageFormat.JPEG).setJpegQuality(1.0).build());
        try {
            byte[] jpeg = new byte[thumbnail.getBuffer(0).remaining()];
            // duplicate() reads the bytes without moving the buffer's own position.
            thumbnail.getBuffer(0).duplicate().get(jpeg);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(16, image.getWidth());
            assertEquals(8, image.getHeight());
            // The track metadata reports the scaled width rather than the source's 32.
            assertEquals(16, ((VideoTrack) thumbnail.getMetadata(Track.class)).getWidth());
        } finally {
            // release sits in finally so the buffer is released even when a check fails.
            thumbnail.release();
        }
    }

    /** A transcoding request's output is named by its file name template, else by its source, with the muxer's extension. */
    @Test
    void transcodeOutputsAreNamedAfterTheRequest() throws Exception {
        RegularFile clip = movie("source.mov");
        File folder = appDir.resolve("out").toFile();
        TranscodingPresetLoader presets = engine.getBean(TranscodingPresetLoader.class);
        // Each pair is a file name template and the expected name. With {basename}-proxy the name
        // becomes source-proxy; with no template the source's own name is used. The .mov extension
        // comes from the preset.
        for (String[] nameAndFile : new String[][] {{"{basename}-proxy", "source-proxy.mov"}, {null, "source.mov"}}) {
            Preset preset = presets.toPreset(new TranscodingOutput("Photo JPEG", folder.toURI().toString(), nameAndFile[0], null, null, null));
            RegularFile output = OutputFileResolver.resolveOutput(engine.getBean(IndexControl.class), folder, clip,
                    preset.getNameSource().getValue(), preset.fileExtension().getValue(), 0, null, null, null);
            assertEquals(nameAndFile[1], output.getName());
        }
    }

    /** DELETE /api/v1/cache (no licence needed) empties the program's metadata cache. */
    @Test
    void cacheClearEmptiesTheCache() throws Exception {
        RegularFile clip = movie("cached.mov");
        MediaMetadataCache cache = engine.getBean(MediaMetadataCache.class);
        // Reading metadata once fills the cache, which creates the clip's cache folder checked
        // next.
        cache.getMetadata(clip, MediaFile.class);
        assertTrue(cache.getCacheFolder(clip).exists());
        // 204 means the delete succeeded with no body, and the folder check then shows the cache
        // was emptied on disk.
        assertEquals(204, send("/api/v1/cache", "DELETE").statusCode());
        assertFalse(cache.getCacheFolder(clip).exists());
    }
}
