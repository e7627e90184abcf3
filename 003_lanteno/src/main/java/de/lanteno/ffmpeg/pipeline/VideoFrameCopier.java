/*
 * Copies a video frame plane by plane into new buffers from av_malloc using av_image_copy. The
 * input strides serve as source line sizes, and the output line sizes may be aligned. The output
 * carries a frame description copied from the input with the new strides. Its release callback
 * frees every plane and the pointer array. Temporary native arrays are released in finally, and
 * the output pointer array outlives the call only on success.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.VideoStreamFilter;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.builder.VideoFrameBuilder;

import java.nio.ByteBuffer;

public class VideoFrameCopier extends VideoStreamFilter
{
    @Override
    public MediaBuffer process2(MediaBuffer input)
    {
        final Frame frame = input.getExtension(Frame.class);

        final int width = frame.getWidth();
        final int height = frame.getHeight();

        final PixelFormat pixelFormat = frame.getPixelFormat();
        // Packed formats are copied as one plane; planar formats get one plane per component.
        final int channelCount = pixelFormat.isPlanar() ? pixelFormat.getComponentCount() : 1;

        final IntPointer streamStrides = IntPointer.allocate(channelCount);
        final IntPointer bufLineSizes = IntPointer.allocate(channelCount);

        final PPointer streamPointers = PPointer.allocate(channelCount, Byte.class);
        final PPointer outputPointers = PPointer.allocate(channelCount, Byte.class);

        try
        {
            // bytes per pixel, fixed for packed RGB formats
            int lineAlignment = this.lineAlignment.getValue();
            // RGB0 and RGB24 use fixed byte depths of 4 and 3 instead of the format's own value.
            int pixelDepth = pixelFormat.getBytesPerPixel();
            if (PixelFormat.RGB0 == pixelFormat)
            {
                pixelDepth = 4;
            }
            if (PixelFormat.RGB24 == pixelFormat)
            {
                pixelDepth = 3;
            }

            final int[] strides = new int[channelCount];
            final int[] lineSizes = new int[channelCount];

            for (int i = 0; i < channelCount; i++)
            {
                strides[i] = frame.getStride(i);

                final BytePointer buffer = Pointer.fromByteBuffer(input.getBuffer(i));

                streamPointers.setPointerAt(i, buffer);

                // output line size, aligned if requested
                int w = pixelFormat.planeWidth(i, width * pixelDepth);
                int s =  (lineAlignment > 1) ? AVUtilLib.alignSize(w, lineAlignment) : w;
                lineSizes[i] = s; // width

                // allocate line size * plane height plus 10000 extra bytes per plane
                int length = s * pixelFormat.planeHeight(i, height) + 10000;
                Pointer outputBuffer = AVUtilLib.av_malloc(length).asPointer(Byte.class);

                outputPointers.setPointerAt(i, outputBuffer);
            }

            streamStrides.setInts(strides);
            bufLineSizes.setInts(lineSizes);

            // Copies height lines of every plane from input strides into output line sizes, so
            // padding beyond the line width is not carried over.
            AVUtilLib.av_image_copy(
                    outputPointers, bufLineSizes, streamPointers, streamStrides,
                    AVPixelFormat.fromPixelFormat(pixelFormat), width, height);

            final VideoFrameBuilder fb = new VideoFrameBuilder();
            fb.copyFrom(frame);
            fb.setStrides(lineSizes);

            final ByteBuffer[] buffers = new ByteBuffer[channelCount];
            for (int i = 0; i < channelCount; i++)
            {
                // The buffer length is line size times plane height and leaves out the extra
                // allocated bytes.
                int length = lineSizes[i] * pixelFormat.planeHeight(i, height);
                ByteBuffer nioBuffer = outputPointers.getPointerAt(i).asByteBuffer(length);
                buffers[i] = nioBuffer;
            }

            // copy frame params but with allocated buffers
            final MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(input);
            builder.setPts(input.getPts());
            builder.setDuration(input.getDuration());
            builder.setMetadata(Track.class, stream);
            builder.setMetadata(Frame.class, fb.build());
            // The plane count is copied into a final local so the release callback can loop over
            // it.
            final int planes = channelCount;
            builder.setBuffers(buffers);
            // release resources at the end
            builder.setFlags(() ->
            {
                for (int i = 0; i < planes; i++)
                {
                    AVUtilLib.av_free(outputPointers.getPointerAt(i));
                }
                STDLib.release(outputPointers);
            });
            return builder.create();
        }
        catch (Exception e)
        {
            // On failure, only the pointer array is released before the exception is rethrown.
            STDLib.release(outputPointers);
            throw e;
        }
        finally
        {
            STDLib.release(streamStrides);
            STDLib.release(bufLineSizes);
            STDLib.release(streamPointers);
        }
    }
}
