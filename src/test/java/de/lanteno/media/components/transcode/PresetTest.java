/*
 * Checks Preset outside a run. It verifies that copy() yields separate option objects, how
 * OutputResolver treats a preset that drops video or rotates, and that PresetManager starts
 * despite an unreadable transient preset file. One test loads the FFmpeg native library. Another
 * points the storage system properties at its folder and clears them in a finally block, since
 * other tests in the same JVM read those properties.
 */
package de.lanteno.media.components.transcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanteno.content.MediaType;
import de.lanteno.core.feature.AppStore;
import de.lanteno.core.feature.Feature;
import de.lanteno.datastore.AppStorage;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.inject.Container2;
import de.lanteno.jni.Library;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A transcode run works on a copy of its preset (TranscodeRunner) and must leave the registered one alone. */
class PresetTest {

    @Test
    void copyKeepsSettingsApart() {
        Preset registered = new Preset("H.264");
        registered.setId("id-1");
        registered.videoBitrate().setValue(5000000);
        registered.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        // These settings are made before copying, including a muxer that is not editable, which
        // the copy must carry over.
        registered.muxer().setEditable(false);

        // Every change after this line is made on the copy only.
        Preset run = registered.copy();
        run.limitMode().setValue(LimitMode.GIVEN_LIMITS);
        run.bitrate().setValue(1000000);
        run.frameRate().setValue(FrameRateOption.CUSTOM);

        assertEquals("H.264", run.getName());
        assertEquals("id-1", run.getId());
        assertFalse(run.muxer().isEditable());
        // The option objects are distinct, not just equal in value, so a change on one never shows
        // on the other.
        assertNotSame(registered.frameRate(), run.frameRate());
        // The registered preset still reads its default and its earlier values after the copy was
        // changed.
        assertEquals(LimitMode.NONE, registered.trimMode().getValue());
        assertEquals(Integer.valueOf(5000000), registered.getVideoBitrate().getValue());
        assertEquals(FrameRateOption.LIKE_SOURCE, registered.frameRateOption().getValue());
    }

    /** An audio preset (as PresetManager builds it: video dropped) resolves no output video for a movie. */
    @Test
    void droppedVideoLeavesNoOutputVideo(@TempDir Path dir) throws Exception {
        // Loaded before FfmpegDemuxer.create, which works through the native FFmpeg library.
        Library.load(FFmpegLibrary.class);
        MediaContainer movie = FfmpegDemuxer.create(TestMovies.source(TestMovies.mjpegMovie(dir, "in.mov", 2))).getDescriptor();
        Preset wav = new Preset("Wav 16bit");
        // The preset has video and audio media types with video dropped, as PresetManager builds
        // its audio presets.
        wav.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        wav.dropVideo().setValue(true);
        wav.audioEncoder().setValue(CodecRegistry.pcm16LeAudioCodec);

        // No output video is resolved for the movie, and the aspect factor stays 1:1.
        assertNull(OutputResolver.resolveOutput(movie, wav));
        assertEquals(IntRational.of(1, 1), OutputResolver.aspectFactor(movie, wav));
    }

    /** A clean aperture turns with the preset's rotation as the coded size does: 1888x1062 turned by 90 degrees is 1062x1888. */
    @Test
    void rotatedCleanApertureSwapsSides() {
        Preset rotated = new Preset("Rotated");
        rotated.rotation().setValue(Rotation.ROTATE_90);

        // The coded size 1920x1080 plays no part in the expected value; only the aperture's
        // 1888x1062 is turned.
        assertEquals(Resolution.of(1062, 1888),
                OutputResolver.outputFrameSize(Resolution.of(1920, 1080), null, CleanAperture.of(1888, 1062, 0, 0), rotated));
    }

    /** A transient preset file that is no XML is passed over when the presets load at start, as a broken custom one is. */
    @Test
    void brokenTransientPresetFileIsPassedOver(@TempDir Path dir) throws Exception {
        // Storage folders go under the test folder; the system app folder holds the
        // transcoding-presets/transient tree read at start.
        MetadataServices.storageIn(dir);
        try {
            Path transientPresets = Files.createDirectories(dir.resolve("storage-" + AppStorage.SYSTEM_APP_DIR_KEY).resolve("transcoding-presets/transient"));
            // The content breaks off inside the root tag, so the file is not well-formed XML.
            Files.writeString(transientPresets.resolve("broken.xml"), "<transcoding-preset");
            Container2 container = new Container2();
            container.addModule(binder -> {
                // Every feature reports disabled and Transcoder binds to null, so PresetManager
                // can be built without the real services.
                binder.bind(AppStore.class, () -> new AppStore() {
                    public boolean isFeatureEnabled(Feature feature) { return false; }
                    public boolean isAnyFeatureEnabled(Feature... features) { return false; }
                });
                binder.bind(Transcoder.class, () -> null);
            });
            // A non-null instance shows that building PresetManager did not fail on the broken
            // file.
            assertNotNull(container.getInstance(PresetManager.class));
        } finally {
            MetadataServices.clear();
        }
    }
}
