/*
 * Feeds an audio track of the transcoder's mapping from two mono inputs that end unevenly, and
 * checks that only the block both inputs completed comes out as stereo, followed by end of stream.
 * Buffers go in through accept, which also drops the sender's reference, and come out through
 * nextBuffer, each released by the test.
 */
package de.lanteno.media.av.filter;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DiscreteChannelLayout;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A track of the transcoder's audio mapping that takes its channels from two mono inputs.
 */
class AudioMapperTest {

    @Test
    void blockLeftIncompleteWhenTheInputsEndIsNotEmitted() {
        AudioStream left = mono(0);
        AudioStream right = mono(1);
        // The two sides are ChannelRef(0, 0) and ChannelRef(1, 0), matching the input streams'
        // indexes 0 and 1; the track's own stream is built like a third mono stream with index 2.
        AudioTrack track = new AudioTrack(ChannelSet.ofStereo(new ChannelRef(0, 0), new ChannelRef(1, 0)), mono(2),
                List.of(left, right));
        // both inputs give the samples at 0, only the left one those at 480, then both end
        accept(track, frame(left, 0));
        accept(track, frame(right, 0));
        accept(track, frame(left, 480));
        accept(track, FlowControl.eos(left));
        accept(track, FlowControl.eos(right));

        // The block at 0 is present on both inputs and comes out as one buffer with a separate
        // buffer per channel.
        MediaBuffer stereo = track.nextBuffer();
        assertNotNull(stereo.getBuffer(0));
        assertNotNull(stereo.getBuffer(1));
        stereo.release();
        // After the stereo block the track is ready again and its next buffer is the end of
        // stream, so the left-only block at 480 is not emitted.
        assertTrue(track.isReady());
        MediaBuffer eos = track.nextBuffer();
        assertTrue(FlowControl.isEos(eos));
        eos.release();
    }

    // As the mapper does, the sender releases its own reference once the track has taken the buffer.
    private static void accept(AudioTrack track, MediaBuffer buffer) {
        track.accept(buffer);
        // The caller's reference is gone right after accept, so the track must retain any buffer
        // it keeps.
        buffer.release();
    }

    private static AudioStream mono(int index) {
        AudioStreamBuilder builder = new AudioStreamBuilder();
        // Mono 16-bit PCM at 48 kHz with a discrete one-channel layout.
        builder.setSampleRate(48000).setSampleFormat(SampleFormat.SIGNED_16_BIT)
                .setChannelLayout(new DiscreteChannelLayout(1)).setBitsPerSample(16);
        builder.setCodec(Codec2.PCM_S16_LE);
        builder.setTimeBase(TimeBase.of(1, 48000));
        builder.setIndex(index);
        return builder.buildAudioStream();
    }

    private static MediaBuffer frame(AudioStream stream, long pts) {
        // 960 bytes are 480 mono 16-bit samples, matching the 480-tick duration at 1/48000, 10 ms;
        // the stream metadata tells the track which input a frame comes from.
        return new MediaBufferBuilder().setBuffers(ByteBuffer.allocate(960))
                .setPts(TimeValue.of(pts, TimeBase.of(1, 48000))).setDuration(TimeValue.of(480, TimeBase.of(1, 48000)))
                .setMetadata(Stream2.class, stream).create();
    }
}
