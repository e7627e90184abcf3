/*
 * Checks Transcoder.estimateOutputSize for a preset that drops video and writes 16-bit PCM, using
 * WAV files generated with javax.sound. The Transcoder comes from a Container2 with ServiceModule.
 * MetadataServices sets the storage properties and supplies the metadata cache, whose provider
 * each file's file system is given. clearStorage removes the properties afterwards.
 */
package de.lanteno.media.components.transcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.file.FileUtils;
import de.lanteno.inject.Container2;
import de.lanteno.jni.Library;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.mediatool.services.ServiceModule;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transcoding dialog's size estimate, from the program's transcoder. */
class TranscoderTest {

    @AfterEach
    void clearStorage() {
        MetadataServices.clear();
    }

    /** Uncompressed audio: channels x sample rate x bits x seconds / 8, for a mono and a stereo source. */
    @Test
    void estimatesUncompressedAudioFromChannelsAndSampleRate(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        MetadataServices services = new MetadataServices(dir);
        Container2 container = new Container2();
        container.addModule(new ServiceModule(false));
        Transcoder transcoder = container.getInstance(Transcoder.class);
        Preset wav = new Preset("Wav 16bit");
        wav.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        wav.dropVideo().setValue(true);
        wav.audioEncoder().setValue(CodecRegistry.pcm16LeAudioCodec);

        // Mono: 1 x 44100 x 16 x 3 / 8 = 264600 bytes; stereo: 2 x 48000 x 16 x 3 / 8 = 576000
        // bytes.
        assertEquals(264600, transcoder.estimateOutputSize(wav, wav(services, dir, "mono.wav", 44100, 1)));
        assertEquals(576000, transcoder.estimateOutputSize(wav, wav(services, dir, "stereo.wav", 48000, 2)));
    }

    /** A 3 s 16-bit WAV as the volume service hands it out, with the metadata cache's provider. */
    private static SourceItem wav(MetadataServices services, Path dir, String name, int rate, int channels) throws Exception {
        Path file = dir.resolve(name);
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        // rate x channels x 6 bytes is three seconds of 2-byte samples, and rate x 3 is the frame
        // count for those seconds; for mono 44100 Hz that is 264600 bytes over 132300 frames.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[rate * channels * 6]), format, rate * 3L),
                AudioFileFormat.Type.WAVE, file.toFile());
        RegularFile item = FileUtils.toItem(file.toFile());
        item.getFileSystem().addMetaDataProvider(services.cache.getMetaDataProvider());
        return SourceItem.of(item);
    }
}
