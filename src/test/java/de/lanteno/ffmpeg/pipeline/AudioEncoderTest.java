/*
 * Builds an audio encode chain from a generated one-second 440 Hz stereo WAV file. FFmpeg's source
 * and audio job decode it, the resampler converts it to planar float, a frame buffer cuts the
 * samples to the size the AAC encoder asks for, and PipelineBuffers collects what comes out.
 * Elements are added in stream order, and the last two are given as functions of the incoming
 * stream, so their settings can depend on it. Each collected buffer is released after it is
 * checked, and the pipeline is disposed in finally.
 */
package de.lanteno.ffmpeg.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import de.lanteno.media.qt.mjpeg.TestMovies;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.ByteSource;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transcoder's audio encode job: decoded PCM is resampled to the encoder's planar float,
 * regrouped into the encoder's frames of 1024 samples and encoded to AAC.
 */
class AudioEncoderTest {

    @Test
    void encodesAac(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // one second of 16-bit stereo at 48 kHz
        byte[] pcm = new byte[48000 * 4];
        for (int i = 0; i < 48000; i++) {
            // The amplitude of 8000 stays well inside the 16-bit range of ±32767, so the cast to
            // short never wraps.
            short v = (short) (Math.sin(i * 2 * Math.PI * 440 / 48000) * 8000);
            for (int c = 0; c < 2; c++) {
                // Samples are little-endian, low byte first, and channel c sits at offset c*2
                // within sample i's four bytes; for example, sample 1's right channel occupies
                // bytes 6 and 7.
                pcm[i * 4 + c * 2] = (byte) v;
                pcm[i * 4 + c * 2 + 1] = (byte) (v >> 8);
            }
        }
        Path wav = dir.resolve("tone.wav");
        // The format is signed and not big-endian, which matches how the bytes were filled above.
        AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
        // The length is given in sample frames, not bytes, so 48000 frames of 4 bytes cover the
        // whole array.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 48000), AudioFileFormat.Type.WAVE, wav.toFile());
        ByteSource input = TestMovies.source(wav);

        FFmpegFactory factory = new FFmpegFactory();
        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(factory.createPipeline(input));
        builder.addElement(factory.createJob(MediaType.AUDIO));
        AudioResampler resampler = new AudioResampler();
        resampler.getSampleFormat().setValue(SampleFormat.FLOAT_P);
        builder.addElement(resampler);
        builder.addElement(stream -> {
            AudioFrameBuffer frameBuffer = new AudioFrameBuffer();
            // The frame size is derived from the stream reaching this element, which is the
            // resampled one, for the named encoder, and it is set as a one-element array of sizes.
            frameBuffer.getFrameSizes().setValue(new Integer[] {AudioEncoder.frameSizeForEncoder((AudioStream) stream, "aac")});
            return frameBuffer;
        });
        builder.addElement(stream -> {
            EncoderConfig config = new EncoderConfig(MediaType.AUDIO, stream.getUri());
            config.getCodec().setValue(CodecRegistry.aacAudioCodec);
            AudioEncoder encoder = new AudioEncoder();
            encoder.getEncoderConfig().setValue(config);
            return encoder;
        });
        PipelineBuffers buffers = new PipelineBuffers();
        builder.addElement(buffers);
        AVPipelineImpl pipeline = builder.build();
        try {
            int packets = 0;
            for (MediaBuffer buffer : buffers) {
                // The codec type in each buffer's stream metadata shows that the buffer came out
                // of the encoder.
                assertEquals(Codec2.AAC, buffer.getMetadata(Stream2.class).getCodecType());
                assertTrue(buffer.getBuffer(0).limit() > 0);
                buffer.release();
                packets++;
            }
            // 48000 samples in frames of 1024, plus the encoder's priming frame
            assertTrue(packets >= 47, "packets: " + packets);
        } finally {
            // dispose also runs when an assertion fails partway through the loop.
            pipeline.dispose();
        }
    }
}
