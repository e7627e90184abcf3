/*
 * Builds a two-channel discrete 16-bit PCM stream, configures DiscreteToMonoFilter on it and
 * pushes one buffer of three frames through. It checks that only the selected channel's samples
 * come out, in order.
 */
package de.lanteno.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DiscreteChannelLayout;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * The player's channel choice for discrete audio (the audio outputs' channel selection): the
 * chosen channel of interleaved discrete PCM becomes a mono stream.
 */
class DiscreteToMonoFilterTest {

    @Test
    void selectedChannelOfDiscreteAudioBecomesMono() {
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.setSampleRate(48000).setSampleFormat(SampleFormat.SIGNED_16_BIT)
                .setChannelLayout(new DiscreteChannelLayout(2)).setBitsPerSample(16);
        builder.setCodec(Codec2.PCM_S16_LE);
        builder.setTimeBase(TimeBase.of(1, 48000));
        AudioStream stereo = builder.buildAudioStream();

        DiscreteToMonoFilter filter = new DiscreteToMonoFilter();
        // configure must report APPLY and a one-channel stream before any frame is processed.
        StageResult result = filter.configure(stereo);
        assertEquals(FrameFilter.Action.APPLY, result.getAction());
        assertEquals(1, ((AudioStream) result.getStream()).getChannelLayout().getChannelCount());
        // Index 1 picks the second sample of each frame, the multiples of 100 below.
        filter.setChannel(1);

        // three frames of (left, right) samples: (1, 100), (2, 200), (3, 300)
        ByteBuffer input = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // Each frame writes two little-endian shorts (4 bytes), so three frames fill the 12 bytes
        // allocated, matching PCM_S16_LE.
        for (short i = 1; i <= 3; i++) {
            input.putShort(i).putShort((short) (i * 100));
        }
        // flip makes the 12 written bytes readable from position 0.
        input.flip();
        MediaBuffer frame = new MediaBufferBuilder().setBuffers(input)
                .setPts(TimeValue.of(0, TimeBase.of(1, 48000))).setDuration(TimeValue.of(3, TimeBase.of(1, 48000)))
                .create();

        MediaBuffer mono = filter.process(frame);
        // duplicate lets the reads below leave the result buffer's own position unchanged.
        ByteBuffer out = mono.getBuffers()[0].duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // 6 bytes = 3 frames x 1 channel x 2 bytes.
        assertEquals(6, out.remaining());
        assertEquals(100, out.getShort());
        assertEquals(200, out.getShort());
        assertEquals(300, out.getShort());
        // The output buffer is released once it has been read.
        mono.release();
    }
}
