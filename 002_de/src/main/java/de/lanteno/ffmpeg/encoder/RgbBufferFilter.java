/*
 * Copies RGB24 video frames into newly allocated native memory with extra room at the end, and
 * passes frames of any other pixel format through. accept admits only video tracks. filter reads
 * each buffer's pixel format from its track and falls back to the frame parameters when the track
 * has none.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;

import java.nio.ByteBuffer;

/**
 * Copies RGB24 buffers into a newly allocated buffer with 16 bytes of padding; other buffers are passed
 * on unchanged.
 */
public class RgbBufferFilter extends BaseFilter {
    /**
     * Extra bytes allocated beyond the frame data in the copy.
     */
    private final static int padding = 16;

    /**
     * Creates a new rgb buffer filter for rgb24 buffers.
     */
    public RgbBufferFilter() {
    }

    @Override
    public FilterResult accept(MediaTrack mediaTrack) {
        // A non-video track fails here with IllegalArgumentException instead of being skipped.
        Preconditions.checkArgument(mediaTrack instanceof VideoTrack, "only video streams supported");
        return FilterResult.of(FilterAction.APPLY);
    }

    @Override
    public MediaBuffer filter(MediaBuffer buffer) {
        if (pixelFormatOf(buffer) != PixelFormat.RGB24) {
            return buffer.retain();
        }
        // Starts from the incoming buffer's properties so the result keeps them; only the data
        // buffers are replaced.
        final MediaBufferBuilder result = MediaBufferBuilder.propagating(buffer);
        // Only plane 0 is copied, e.g. a 1920x1080 RGB24 frame with a limit of 6220800 bytes gets
        // 6220816 bytes allocated.
        final int requiredSize = padding + buffer.getBuffer(0).limit();
        final ByteBuffer sourceBuffer = AVUtilLib.av_malloc(requiredSize).asPointer(Byte.class).asByteBuffer
                (requiredSize);
        sourceBuffer.put(buffer.getBuffer(0));
        result.setBuffers(sourceBuffer);
        return result.build();
    }

    private PixelFormat pixelFormatOf(MediaBuffer buffer) {
        final VideoTrack videoTrack = (VideoTrack) buffer.get(MediaTrack.class);
        PixelFormat format = videoTrack.getPixelFormat();
        // When the track carries no pixel format, the FrameParams attached to the buffer supply
        // it.
        if (videoTrack.getPixelFormat() == null) {
            format = buffer.get(FrameParams.class).getPixelFormat();
        }
        return format;
    }
}
