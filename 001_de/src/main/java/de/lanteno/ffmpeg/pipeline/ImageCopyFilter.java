/*
 * Copies a video frame's planes into newly allocated native memory using av_image_copy, with each
 * destination line size rounded up to the filter's line alignment. The new buffer keeps the
 * input's timing and carries the filter's stream and frame parameters whose strides are the new
 * line sizes. The native arrays holding line sizes and source pointers are freed before returning.
 * The destination planes and their pointer array stay alive until the callback given to setFlags
 * frees them.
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
import de.lanteno.media.av.filter.LineAlignedFilter;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;

import java.nio.ByteBuffer;

public class ImageCopyFilter
        extends LineAlignedFilter {

    @Override
    public MediaBuffer copyImage(MediaBuffer mb) {
        FrameParameters frameParameters = mb.getMetadata(FrameParameters.class);
        int imageWidth = frameParameters.getWidth();
        int imageHeight = frameParameters.getHeight();
        PixelFormat pixelFormat = frameParameters.getPixelFormat();
        // Packed formats are copied as a single plane, while planar formats use one plane per
        // component.
        int planeCount = 1;
        if (pixelFormat.isPlanar())
            planeCount = pixelFormat.getComponentCount();
        IntPointer srcLineSizes = IntPointer.allocate(planeCount);
        IntPointer dstLineSizes = IntPointer.allocate(planeCount);
        PPointer<Byte> ppSp = PPointer.allocate(planeCount, Byte.class);
        PPointer<Byte> ppDp = PPointer.allocate(planeCount, Byte.class);
        try {
            int lineAlign = lineAlignment.valueOrDefault(1);

            int bytesPerPixel = pixelFormat.getBytesPerPixel();
            // RGB0 and RGB24 override the format's reported bytes per pixel with 4 and 3, which
            // sets the row width used for the destination line size.
            if (PixelFormat.RGB0 == pixelFormat)
                bytesPerPixel = 4;
            if (PixelFormat.RGB24 == pixelFormat)
                bytesPerPixel = 3;

            int[] srcSizes = new int[planeCount];
            int[] dstSizes = new int[planeCount];

            for (int i = 0; i < planeCount; i++) {
                // Source line sizes come from the frame's stored strides, and destination line
                // sizes from the computed plane widths.
                srcSizes[i] = frameParameters.getStride(i);
                BytePointer sbp = Pointer.fromByteBuffer(mb.getBuffer(i));
                ppSp.setPointerAt(i, sbp);
                int srcs = pixelFormat.planeWidth(i, imageWidth * bytesPerPixel);
                // For example, a width of 1918 in RGB24 gives 5754 bytes, which an alignment of 32
                // rounds up to 5760. An alignment of 1 or less leaves the width unchanged.
                if (lineAlign > 1)
                    srcs = AVUtilLib.alignSize(srcs, lineAlign);
                dstSizes[i] = srcs;

                // Each plane gets its line size times its plane height plus 10000 extra bytes. The
                // ByteBuffers handed out later cover only line size times height.
                Pointer<Byte> dbp = AVUtilLib.av_malloc(srcs * pixelFormat.planeHeight(i, imageHeight) + 10000).asPointer(Byte.class);
                ppDp.setPointerAt(i, dbp);
            }
            srcLineSizes.setInts(srcSizes);
            dstLineSizes.setInts(dstSizes);
            AVUtilLib.av_image_copy(ppDp, dstLineSizes, ppSp, srcLineSizes, AVPixelFormat.fromPixelFormat(pixelFormat), imageWidth, imageHeight);

            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.setFrame(frameParameters);
            frameBuilder.setStrides(dstSizes);
            ByteBuffer[] buffers = new ByteBuffer[planeCount];
            for (int i = 0; i < planeCount; i++)
                buffers[i] = ppDp.getPointerAt(i).asByteBuffer(dstSizes[i] * pixelFormat.planeHeight(i, imageHeight));

            MediaBufferBuilder builder = MediaBufferBuilder.from(mb);
            builder.setPts(mb.getPts());
            builder.setDuration(mb.getDuration());
            builder.setMetadata(Stream2.class, stream);
            builder.setMetadata(FrameParameters.class, frameBuilder.build());
            final int planes = planeCount;
            builder.setBuffers(buffers);
            // ppDp is captured by this callback, so unlike ppSp it is not freed in the finally
            // block on success.
            builder.setFlags(() -> {
                for (int i = 0; i < planes; i++) {
                    AVUtilLib.av_free(ppDp.getPointerAt(i));
                }
                STDLib.free(ppDp);
            });
            return builder.create();
        }
        catch (Exception e) {
            STDLib.free(ppDp);
            throw e;
        }
        finally {
            STDLib.free(srcLineSizes);
            STDLib.free(dstLineSizes);
            STDLib.free(ppSp);
        }
    }
}
