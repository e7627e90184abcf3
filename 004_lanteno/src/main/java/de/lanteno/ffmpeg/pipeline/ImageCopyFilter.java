/*
 * Copies a decoded video frame into newly allocated native planes. The destination strides are
 * worked out from the width, the bytes per pixel and the configured alignment, and av_image_copy
 * moves the pixels. The new packet keeps the frame's timestamp, duration and metadata, but the
 * frame info carries the new line sizes. The planes and their pointer array are freed when the
 * packet is released. The temporary line-size arrays and the source pointer array are freed before
 * returning.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Packet;
import de.lanteno.media.av.PacketBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.VideoFilter;
import de.lanteno.media.av.info.StreamDescriptor;
import de.lanteno.media.av.info.VideoFrameInfo;
import de.lanteno.media.av.info.builder.VideoFrameInfoBuilder;

import java.nio.ByteBuffer;

public class ImageCopyFilter extends VideoFilter {

    @Override
    public Packet convertFrame(final Packet frame) {
        VideoFrameInfo vsi = frame.get(VideoFrameInfo.class);
        int width = vsi.width();
        int height = vsi.height();
        PixelFormat srcPxFormat = vsi.pixelFormat();

        // Packed formats keep all pixels in a single plane, so only planar formats use the
        // format's plane count.
        int planes = 1;
        if (srcPxFormat.isPlanar()) {
            planes = srcPxFormat.planeCount();
        }
        IntPointer srcLineSizes = IntPointer.alloc(planes);
        IntPointer dstLineSizes = IntPointer.alloc(planes);
        PPointer srcPlanes = PPointer.alloc(planes, Byte.class);
        PPointer dstPlanes = PPointer.alloc(planes, Byte.class);

        try {
            int alignment = this.alignment.get().intValue();
            int bytesPerPixel = srcPxFormat.bytesPerPixel();
            // RGB0 and RGB24 override the format's own value with 4 and 3 bytes per pixel. A
            // 1920-wide RGB24 frame therefore passes 5760 as the width in bytes to lineSize.
            if (PixelFormat.RGB0 == srcPxFormat) {
                bytesPerPixel = 4;
            }
            if (PixelFormat.RGB24 == srcPxFormat) {
                bytesPerPixel = 3;
            }

            int[] strides = new int[planes];
            int[] dstStrides = new int[planes];
            for (int pi = 0; pi < planes; pi++) {
                // Source strides come from the frame info as they are, because the source planes
                // may have been padded differently.
                strides[pi] = vsi.lineSize(pi);
                BytePointer plane = Pointer.fromByteBuffer(frame.plane(pi));
                srcPlanes.asPPointer(Byte.class).element(pi).set(plane);

                int bytesPerLine = srcPxFormat.lineSize(pi, width * bytesPerPixel);
                // With alignment 0 or 1 the line length is used unaligned.
                if (alignment > 1) {
                    bytesPerLine = AVUtilLib.align(bytesPerLine, alignment);
                }
                dstStrides[pi] = bytesPerLine;
                int planeHeight = srcPxFormat.planeHeight(pi, height);
                Pointer dstPlane = AVUtilLib.av_malloc(bytesPerLine * planeHeight + 10_000)
                        .asPointer(Byte.class);
                dstPlanes.asPPointer(Byte.class).element(pi).set(dstPlane);
            }
            // The Java stride arrays are written into native int arrays only after the loop, once
            // every plane is known.
            srcLineSizes.set(strides);
            dstLineSizes.set(dstStrides);

            AVUtilLib.av_image_copy(dstPlanes, dstLineSizes, srcPlanes, srcLineSizes, AVPixelFormat.fromPixelFormat(srcPxFormat), width, height);

            VideoFrameInfoBuilder vsiBuilder = new VideoFrameInfoBuilder();
            vsiBuilder.from(vsi);
            vsiBuilder.lineSizes(dstStrides);

            ByteBuffer[] dstPlaneBuffers = new ByteBuffer[planes];
            for (int pi = 0; pi < planes; pi++) {
                // Each exposed buffer covers exactly stride × plane height bytes of its plane.
                int size = dstStrides[pi] * srcPxFormat.planeHeight(pi, height);
                dstPlaneBuffers[pi] = dstPlanes.get(pi).asByteBuffer(size);
            }

            PacketBuilder builder = PacketBuilder.from(frame);
            builder.timestamp(frame.timestamp());
            builder.duration(frame.duration());
            builder.put(StreamDescriptor.class, stream);
            builder.put(VideoFrameInfo.class, vsiBuilder.build());
            final int planeCopyCount = planes;

            builder.planes(dstPlaneBuffers);
            // Ownership of dstPlanes passes to the packet: this callback frees every plane and
            // then the pointer array, which is why finally leaves dstPlanes alone.
            builder.onRelease(() -> {
                for (int pi = 0; pi < planeCopyCount; pi++) {
                    AVUtilLib.av_free(dstPlanes.get(pi));
                }

                STDLib.free(dstPlanes);
            });

            return builder.build();
        }
        catch (Exception ex) {
            // On failure only the destination pointer array is freed here before rethrowing;
            // finally still frees the other three arrays.
            STDLib.free(dstPlanes);
            throw ex;
        }
        finally {
            STDLib.free(srcLineSizes);
            STDLib.free(dstLineSizes);
            STDLib.free(srcPlanes);
        }
    }
}
