/*
 * Concatenates a fixed count of consecutive RGB24 or RGBA frames into one tall frame by copying
 * each frame's bytes, one after another, into a single aligned native buffer. configure declares
 * an output track whose height is the input height times numberOfImages, and it requests delayed
 * delivery. process2 collects frames and calls emitStack once the count is reached, or on a null
 * input if a partial stack is pending. emitStack gives the buffer to the produced MediaBuffer and
 * clears the collection state, so the next frame starts a new allocation.
 */
package de.lanteno.imageio.encode;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;

// Stacks a number of consecutive frames vertically into a single frame
public class FrameStacker extends BaseFilter {

    /**
     * Frames per stack, default 2; read in configure for the output height and again on every
     * process2 call.
     */
    private final Attribute2<Integer> numberOfImages = Attributes2.create("numberOfImages", 2, false, Integer.class, this);

    private VideoTrack stream;
    private BytePointer buffer;
    private Frame frameInfo;
    private long frameBytes;
    private int framesReceived;

    public Attribute2<Integer> getNumberOfImages() {
        return numberOfImages;
    }

    @Override
    public FrameFilter.Decision configure(final Track stream) {
        Preconditions.checkArgument(stream instanceof VideoTrack);

        final VideoTrack videoStream = (VideoTrack)stream;

        final PixelFormat pixelFormat = videoStream.getPixelFormat();
        Preconditions.checkArgument(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.RGBA);

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.copyFromVideoStream(videoStream);
        builder.setHeight(videoStream.getHeight() * numberOfImages.getValue());
        builder.setFourCC(null);
        builder.setBitRate(0);
        builder.setPackedLongs(new long[0]);
        for (final Object type : builder.getExtensionTypes()) {
            builder.removeExtensionType((Class<?>) type);
        }
        this.stream = builder.buildVideoStream();

        return FrameFilter.Decision.of(this.stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    @Override
    public MediaBuffer process2(final MediaBuffer source) {
        if (source == null) {
            // A null input flushes: a partial stack is emitted with only the frames received so
            // far, otherwise nothing is returned.
            return framesReceived != 0 ? emitStack() : null;
        }

        if (framesReceived == 0) {
            frameInfo = source.getMetadata(Frame.class);
            // Bytes per frame include row padding; for example, 1080 rows with a stride of 5760
            // give 6,220,800 bytes. Only plane 0 is copied.
            frameBytes = (long)frameInfo.getHeight() * frameInfo.getStride(0);
            // Allocated only for the first frame of each stack, 16-byte aligned, and sized for the
            // full stack.
            buffer = STDLib.alignedMalloc(frameBytes * numberOfImages.getValue(), 16).asBytePointer();
        }

        // Frame n lands at offset n times frameBytes, so the second of two 6,220,800-byte frames
        // starts at byte 6,220,800.
        STDLib.memcpy(buffer.atIndex(frameBytes * framesReceived), Pointer.fromByteBuffer(source.getBuffer(0)), frameBytes);

        framesReceived++;
        return framesReceived == numberOfImages.getValue() ? emitStack() : null;
    }

    private MediaBuffer emitStack() {
        final VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
        frameBuilder.copyFrom(frameInfo);
        // Uses framesReceived rather than numberOfImages, so a flushed partial stack reports its
        // real height.
        frameBuilder.setHeight(frameInfo.getHeight() * framesReceived);

        final MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
        bufferBuilder.setMetadata(Track.class, stream);
        bufferBuilder.setMetadata(Frame.class, frameBuilder.build());

        final BytePointer stackBuffer = buffer;
        bufferBuilder.setBuffers(stackBuffer.asByteBuffer(frameBytes * framesReceived));
        // The release callback captures the local reference because the field is cleared below and
        // the next stack allocates a new buffer.
        bufferBuilder.setFlags(() -> STDLib.alignedFree(stackBuffer));

        buffer = null;
        frameInfo = null;
        frameBytes = 0;
        framesReceived = 0;

        return bufferBuilder.create();
    }

    @Override
    public void dispose() {
        if (buffer != null) {
            STDLib.alignedFree(buffer);
        }
    }
}
