/*
 * Converts 16-bit planar YUVA frames into one packed Y416 buffer of the same total size.
 * setInMediaTrack must run before process: it checks the input pixel format and stores the
 * converted track, which process then attaches to each output buffer. Output memory comes from the
 * allocator attribute and is returned to it when the produced buffer is disposed.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.memory.BufferAllocator;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;
import de.lanteno.util.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Filter that converts YUVA444P16LE back to Y416 frames.
 *
 */
public class PlanarToY416Converter extends BaseFilter {

    /** Internal storage for converted stream. */
    private VideoTrack convertedStream;

    /**
     * Attribute holding the allocator for output buffers, defaulting to BufferAllocator.DEFAULT;
     * it is read again at disposal time to release each buffer.
     */
    private final Attribute2<BufferAllocator> allocator = AttributeFactory.create("allocator", BufferAllocator.DEFAULT, false, BufferAllocator.class, this);

    public Attribute2<BufferAllocator> getAllocator() {
        return allocator;
    }

    @Override
    public FilterResult setInMediaTrack(MediaTrack inMediaTrack) {
        // A non-video track fails this cast with ClassCastException before the format check runs.
        VideoTrack inTrack = (VideoTrack) inMediaTrack;
        Preconditions.checkArgument(inTrack.getPixelFormat() == PixelFormat.YUVA444P16LE, "only YUVA444P16LE supported: "
                + inTrack.getPixelFormat());
        
        FrameContextBuilder builder = new FrameContextBuilder();
        builder.from(inTrack);
        builder.setPixelFormat(PixelFormat.Y416);
        this.convertedStream = builder.build();

        return FilterResult.of(convertedStream, FilterAction.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        if (buffer == null) {
            return null;
        }        
        ByteBuffer[] data = buffer.getBuffers();
        Preconditions.checkArgument(data.length == 4, "invalid data buffer");
        // Output size equals the sum of the four plane sizes; for example, a 2x2 frame has 8 bytes
        // per plane and 32 bytes in total.
        int inLength = (int) BufferUtils.totalSize(data);
        
        ByteBuffer y = allocator.get().allocate(inLength).order(ByteOrder.nativeOrder());
        
        ShortBuffer yIter = data[0].asShortBuffer();
        ShortBuffer uIter = data[1].asShortBuffer();
        ShortBuffer vIter = data[2].asShortBuffer();
        ShortBuffer aIter = data[3].asShortBuffer();

        // interleave as A, Y, U, V
        for(int i = data[0].limit() / 2; i > 0; i--) {
            // Runs once per pixel: plane 0's byte limit halved gives its 16-bit sample count. The
            // 2x2 example therefore loops 4 times and writes 8 bytes each time.
            y.putShort(aIter.get());
            y.putShort(yIter.get());
            y.putShort(uIter.get());
            y.putShort(vIter.get());
        }
        // Flipping makes the packed data readable from position 0 up to the 32 bytes written.
        y.flip();
        data[0].flip();
        data[1].flip();
        data[2].flip();
        data[3].flip();
        
        MediaBufferBuilder builder = MediaBufferBuilder.propagating(buffer);
        builder.setMetadata(MediaTrack.class, convertedStream);
        FrameParams info = buffer.getIfPresent(FrameParams.class);
        if (info != null) {
            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.from(info);
            frameBuilder.setPixelFormat(PixelFormat.Y416);
            int[] sizes = new int[1];
            // The single packed plane holds four samples per pixel, so its line size is four times
            // the first planar line size; a 4-byte planar line becomes 16 bytes.
            sizes[0] = info.getLineSize(0) * 4;
            frameBuilder.setLineSizes(sizes);
            builder.setMetadata(FrameParams.class, frameBuilder.build());
        }
        builder.setBuffers(y);
        builder.setDisposable(() -> {
            getAllocator().get().release(y);
        });
        return builder.build();
    }
}
