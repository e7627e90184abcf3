/*
 * Turns packed audio, with the channels' samples interleaved in one buffer, into one buffer per
 * channel. configure applies the filter only to packed input: it creates a Splitter2 from the
 * codec's bytes per sample and the channel layout's plane count, and an output track using the
 * planar form of the sample format. Planar input is ignored. process2 splits the first buffer of
 * each input and attaches the planes to a buffer that carries the input's propagated metadata, its
 * timing and the output track.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class ChannelSplitter extends BaseFilter {
    private final Attribute2<Allocator> allocator = Attributes2.create("allocator", Allocator.instance, false, Allocator.class, this);
    private Picture outputStream;
    private Splitter2 splitter;

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public Decision configure(Track stream) {
        Picture audioStream = (Picture) stream;
        if (!audioStream.getSampleFormat().isPlanar()) {
            splitter = createSplitter(audioStream);
            splitter.setAllocator(getAllocator().getValue());
            this.outputStream = new AudioStreamBuilder()
                    .copyFromStream(audioStream)
                    .setSampleFormat(SampleFormat.toPlanar(audioStream.getSampleFormat()))
                    .buildAudioStream();
            return Decision.of(outputStream, Action.APPLY);
        }
        return Decision.of(Action.IGNORE);
    }

    /**
     * Lossless codecs only. 8, 16, 24 or 32 bits per sample give 1 to 4 bytes per sample; any
     * other value throws IllegalArgumentException.
     */
    private Splitter2 createSplitter(Picture audioStream) {
        AudioCodec codec = audioStream.getAudioCodec();
        int channels = audioStream.getChannelLayout().getPlaneCount();
        if (codec.isLossless()) {
            switch (codec.getBitsPerSample()) {
                case 8: return new Splitter2(1, channels);
                case 16: return new Splitter2(2, channels);
                case 24: return new Splitter2(3, channels);
                case 32: return new Splitter2(4, channels);
                default: throw new IllegalArgumentException("Unknown bitsPerSample " + codec.getBitsPerSample() + " for " + codec);
            }
        }
        throw new IllegalArgumentException("Unsupported codec " + codec);
    }

    @Override
    public MediaBuffer process2(MediaBuffer buffer) {
        if (splitter != null) {
            // Only buffer 0 is read, because packed input carries all channels in one buffer.
            ByteBuffer[] split = splitter.split(buffer.getBuffer(0));
            MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(buffer);
            builder.setPts(buffer.getPts());
            builder.setDuration(buffer.getDuration());
            builder.setBuffers(split);
            if (split.length == 1) { //a single buffer does not need release, than just bypass the buffer (still with new metadata)
                buffer.retain();
                builder.setFlags(() -> {buffer.release();});
            } else {
                // The splitter allocated these planes, so releasing the output hands each one back
                // to the allocator the attribute holds at that time.
                builder.setFlags(() -> {for (ByteBuffer bb : split) {getAllocator().getValue().release(bb);}});
            }
            builder.setMetadata(Track.class, outputStream);

            return builder.create();
        }
        // Reached when configure ignored the track.
        return buffer.retain();
    }

    public static class Splitter2 {
        private final int bytesPerSample;
        private final int channels;
        private Allocator allocator;

        public Splitter2(int bytesPerSample, int channels) {
            this.bytesPerSample = bytesPerSample;
            this.channels = channels;
        }
        /**
         * Walks the input one sample group at a time and copies each channel's bytes into its own
         * buffer. With 2 channels and 2 bytes per sample, input A0 A0 B0 B0 A1 A1 B1 B1 gives A0
         * A0 A1 A1 and B0 B0 B1 B1, 4 bytes each. Reading advances the input's position. A null
         * input gives null; a single channel returns the input itself in a one-element array
         * without allocating.
         */
        public ByteBuffer[] split(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            if (channels == 1) {
                return new ByteBuffer[] {data};
            }
            int length = data.limit();
            checkLimit(data, length);
            ByteBuffer[] channelData = new ByteBuffer[channels];
            for (int i = 0; i < channels; i++) {
                channelData[i] = allocator.allocate(length / channels);
            }
            for (int pos = 0; pos < length; pos += bytesPerSample * channels) {
                for (int channel = 0; channel < channelData.length; channel++) {
                    for (int byteIndex = 0; byteIndex < bytesPerSample; byteIndex++) {
                        channelData[channel].put(data.get());
                    }
                }
            }
            for (int i = 0; i < channelData.length; i++) {
                channelData[i].flip();
            }
            return channelData;
        }

        /**
         * Length must divide evenly by the sample size and by the channel count, so that each
         * plane gets length / channels bytes.
         */
        private void checkLimit(ByteBuffer data, int length) {
            Preconditions.checkState(length % bytesPerSample == 0, "data not multiple of " + bytesPerSample + " (was " + length + ")");
            Preconditions.checkState(length % channels == 0, "data not multiple of " + channels + " (was " + length + ")");
        }

        /**
         * Must be set before splitting more than one channel, since only that path allocates.
         */
        public void setAllocator(Allocator allocator) {
            this.allocator = allocator;
        }
    }



}
