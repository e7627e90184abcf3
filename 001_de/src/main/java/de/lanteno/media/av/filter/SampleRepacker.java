/*
 * Converts packed PCM audio into planar audio. configure ignores a planar stream. For a packed
 * stream it creates a splitter sized by bytes per sample and channel count, plus an output stream
 * that matches the input except for its planar sample format. process splits the first buffer of
 * each frame into planes and wraps them in a new frame bound to that output stream, copying pts
 * and duration.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class SampleRepacker extends BaseFilter {

    private final Attribute2<Allocator> allocator = AttributeFactory.create("allocator", Allocator.instance, false, Allocator.class, this);

    private AudioStream converter;
    private PackedToPlanarSplitter packer;

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        // The cast is unchecked, so a non-audio stream fails with ClassCastException.
        AudioStream audioStream = (AudioStream) stream;
        
        if (!audioStream.getSampleFormat().isPlanar()) {
            packer = createPacker(audioStream);
            packer.setAllocator(getAllocator().getValue());
            converter = new AudioStreamBuilder()
                    .fromAudioStream(audioStream)
                    .setSampleFormat(SampleFormat.toPlanar(audioStream.getSampleFormat()))
                    .buildAudioStream();
            return StageResult.of(converter, FrameFilter.Action.APPLY);
        } else {
            return StageResult.of(FrameFilter.Action.IGNORE);
        }
    }

    private PackedToPlanarSplitter createPacker(AudioStream audioStream) {
        StreamCodec codec = audioStream.getStreamCodec();
        int channels = audioStream.getChannelLayout().getChannelCount();
        // Bit depth maps to bytes per sample: 8→1, 16→2, 24→3 and 32→4. Other depths and non-PCM
        // codecs throw IllegalArgumentException, which configure passes on.
        if (codec.isPcm()) {
            switch (codec.getBitDepth()) {
                case 8:
                    return new PackedToPlanarSplitter(1, channels);
                case 16:
                    return new PackedToPlanarSplitter(2, channels);
                case 24:
                    return new PackedToPlanarSplitter(3, channels);
                case 32:
                    return new PackedToPlanarSplitter(4, channels);
                default:
                    throw new IllegalArgumentException("Unknown bitsPerSample " + codec.getBitDepth() + " for " + codec);
            }
        } else {
            throw new IllegalArgumentException("Unsupported codec " + codec);
        }
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {

        // packer is set only when configure saw packed input; otherwise the input passes through
        // with one extra retain for the caller.
        if (packer != null) {
            ByteBuffer[] b1 = packer.split(input.getBuffer(0));
            MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(input);
            builder.setPts(input.getPts());
            builder.setDuration(input.getDuration());
            builder.setBuffers(b1);
            // A single returned buffer stays tied to the input: the input is retained here and
            // released by the output's callback. With several buffers, the callback returns each
            // split buffer to the allocator instead.
            if (b1.length == 1) {
                input.retain();
                builder.setFlags(() -> {
                    input.release();
                });
            } else {
                builder.setFlags(() -> {
                    for (ByteBuffer buffer : b1) {
                        getAllocator().getValue().release(buffer);
                    }
                });
            }
            builder.setMetadata(Stream2.class, converter);
            return builder.create();
        }
        return input.retain();
    }

}
