/*
 * Turns planar audio, with one buffer per channel, into a single packed buffer in which the
 * channels' samples are interleaved. configure applies the filter only to planar input: it creates
 * a Merger sized by the codec's bits per sample and an output track using the packed form of the
 * sample format. Packed input is ignored. process2 passes each buffer's planes through
 * Merger.merge and wraps the result with the input's propagated metadata, its timing and the
 * output track.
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

public class ChannelMerger extends BaseFilter {
    private final Attribute2<Allocator> allocator = Attributes2.create("allocator", Allocator.instance, false, Allocator.class, this);
    private Picture outputStream;
    private Merger merger;

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }



    @Override
    public Decision configure(Track stream) {
        Picture audioStream = (Picture) stream;
        if (audioStream.getSampleFormat().isPlanar()) {
            merger = createMerger(audioStream);
            merger.setAllocator(getAllocator().getValue());
            this.outputStream = new AudioStreamBuilder()
                    .copyFromStream(audioStream)
                    .setSampleFormat(SampleFormat.toPacked(audioStream.getSampleFormat()))
                    .buildAudioStream();
            return Decision.of(outputStream, Action.APPLY);
        }
        return Decision.of(Action.IGNORE);
    }

    /**
     * Only lossless codecs are accepted. 8, 16, 24 or 32 bits per sample map to 1 to 4 bytes per
     * sample; any other value throws IllegalArgumentException.
     */
    private Merger createMerger(Picture audioStream) {
        AudioCodec codec = audioStream.getAudioCodec();
        if (codec.isLossless()) {
            switch (codec.getBitsPerSample()) {
                case 8: return new Merger(1);
                case 16: return new Merger(2);
                case 24: return new Merger(3);
                case 32: return new Merger(4);
                default: throw new IllegalArgumentException("Unknown bitsPerSample " + codec.getBitsPerSample() + " for " + codec);
            }
        }
        throw new IllegalArgumentException("Unsupported codec " + codec);
    }

    @Override
    public MediaBuffer process2(MediaBuffer buffer) {
        // merger stays null when configure ignored the track; the buffer is then passed on
        // retained.
        if (merger != null) {
            ByteBuffer split = merger.merge(buffer.getBuffers());
            MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(buffer);
            builder.setPts(buffer.getPts());
            builder.setDuration(buffer.getDuration());
            builder.setBuffers(split);
            builder.setMetadata(Track.class, outputStream);
            // Only a newly allocated merge result is returned to the allocator. A single plane is
            // passed on as the input's own buffer, and the input is kept until the output is released.
            if (split != buffer.getBuffer(0)) {
                builder.setFlags(() -> {
                    getAllocator().getValue().release(split);
                });
            } else {
                MediaBuffer held = buffer.retain();
                builder.setFlags(() -> {
                    held.release();
                });
            }
            return builder.create();
        }
        return buffer.retain();
    }

    public static class Merger {
        private final int bytesPerSample;
        /**
         * Must be set before merging two or more buffers, since only that path allocates.
         */
        private Allocator allocator;

        public Merger( int bytesPerSample) {
            this.bytesPerSample = bytesPerSample;
        }
        /**
         * Takes one sample from each channel in turn and appends them as a group. With 2 bytes per
         * sample and channels L and R, the output is L0 R0 L1 R1, two bytes each. Each read
         * advances that input buffer's position. An empty array gives null, and a single buffer is
         * returned as it is.
         */
        public ByteBuffer merge(ByteBuffer[] channel) {
            if (channel.length == 0) {
                return null;
            }
            if (channel.length == 1) {
                return channel[0];
            }
            // Every channel must have the first channel's limit, and that limit must be a whole
            // number of samples.
            int channelSize = channel[0].limit();
            checkBuffers(channel, channelSize);
            ByteBuffer data = allocator.allocate(channelSize * channel.length);
            byte[] mg = new byte[bytesPerSample * channel.length];

            for (int pos = 0; pos < channelSize; pos+=bytesPerSample) {
                for (int i = 0; i < channel.length; i++) {
                    channel[i].get(mg, i * bytesPerSample, bytesPerSample);
                }
                data.put(mg);
            }
            // flip sets the limit to the bytes written and the position to 0, ready for the
            // reader.
            data.flip();
            return data;
        }

        private void checkBuffers(ByteBuffer[] channel, int length) {
            Preconditions.checkState(length % bytesPerSample == 0, "data not multiple of " + bytesPerSample + " (was " + length + ")");
            for (int i = 1; i < channel.length; i++) {
                Preconditions.checkState(channel[i].limit() == length, "byte buffer " + i + " has different limit, expected " + length + ", was " + channel[i].limit());
            }
        }

        public void setAllocator(Allocator allocator) {
            this.allocator = allocator;
        }
    }



}
