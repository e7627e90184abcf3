/*
 * Splits packed Y416 frames into four 16-bit planes in YUVA444P16LE layout. setInMediaTrack must
 * be called first: it checks for Y416 input and stores the planar track that process attaches to
 * each output. process reads only the first input buffer and allocates four equal planes from the
 * allocator attribute. It also registers a disposable that returns all four planes when the output
 * is disposed.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Filter that converts Y416 frames to YUVA444P16LE.
 *
 */
public class Y416ToPlanarConverter extends BaseFilter {

    /** Internal storage for converted stream. */
    private VideoTrack convertedStream;

    /**
     * Allocator attribute used for the four output planes; the disposable reads it again when
     * releasing them.
     */
    private final Attribute2<BufferAllocator> allocator = AttributeFactory.create("allocator", BufferAllocator.DEFAULT, false, BufferAllocator.class, this);

    public Attribute2<BufferAllocator> getAllocator() {
        return allocator;
    }

    @Override
    public FilterResult setInMediaTrack(MediaTrack inMediaTrack) {
        VideoTrack inTrack = (VideoTrack) inMediaTrack;
        Preconditions.checkArgument(inTrack.getPixelFormat() == PixelFormat.Y416, "only Y416 supported: "
                + inTrack.getPixelFormat());
        
        FrameContextBuilder builder = new FrameContextBuilder();
        builder.from(inTrack);
        builder.setPixelFormat(PixelFormat.YUVA444P16LE);
        this.convertedStream = builder.build();

        return FilterResult.of(convertedStream, FilterAction.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer data = buffer.getBuffer(0);
        int inLength = data.limit();
        // Each packed pixel is four 16-bit samples, or 8 bytes, so any length not divisible by 8
        // is rejected with IllegalArgumentException.
        Preconditions.checkArgument(inLength % 8 == 0, "invalid data");
        // Each plane gets a quarter of the input; for example, 4 pixels make 32 input bytes and
        // 8-byte planes.
        int planeSize = inLength / 4;
        
        ByteBuffer y = allocator.get().allocate(planeSize).order(ByteOrder.nativeOrder());
        ByteBuffer u = allocator.get().allocate(planeSize).order(ByteOrder.nativeOrder());
        ByteBuffer v = allocator.get().allocate(planeSize).order(ByteOrder.nativeOrder());
        ByteBuffer a = allocator.get().allocate(planeSize).order(ByteOrder.nativeOrder());
        
        ShortBuffer packedBuffer = data.asShortBuffer();
        // Loops once per pixel, planeSize / 2 times (4 in the example), reading samples in the
        // order Y, U, V, A.
        for (int i = planeSize / 2; i > 0; i--) {            
            y.putShort(packedBuffer.get());
            u.putShort(packedBuffer.get());
            v.putShort(packedBuffer.get());
            a.putShort(packedBuffer.get());
        }
        // Flipping makes each plane readable from position 0 before it is handed to the builder.
        y.flip();
        u.flip();
        v.flip();
        a.flip();
        data.flip();
        
        MediaBufferBuilder builder = MediaBufferBuilder.propagating(buffer);
        builder.setMetadata(MediaTrack.class, convertedStream);
        FrameParams info = buffer.getIfPresent(FrameParams.class);
        if (info != null) {
            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.from(info);
            frameBuilder.setPixelFormat(PixelFormat.YUVA444P16LE);
            // The planar line size is a quarter of the packed line size: a 16-byte packed line
            // gives 4 bytes, used for all four planes.
            int size = info.getLineSize(0) / 4;
            frameBuilder.setLineSizes(new int[]{size, size, size, size});
            builder.setMetadata(FrameParams.class, frameBuilder.build());
        }
        builder.setBuffers(y, u, v, a);
        builder.setDisposable(() -> {
            getAllocator().get().release(y);
            getAllocator().get().release(u);
            getAllocator().get().release(v);
            getAllocator().get().release(a);
        });
        return builder.build();
    }

}
