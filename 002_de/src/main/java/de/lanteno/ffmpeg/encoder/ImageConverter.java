/*
 * Copies a video frame plane by plane into newly allocated native buffers through av_image_copy.
 * The destination line sizes are recomputed from width and bytes per pixel and rounded up to the
 * configured alignment. The result keeps the input's metadata and sets this filter's track and
 * frame parameters with the new line sizes. Disposing it frees the planes.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.BaseImageFilter;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;

import java.nio.ByteBuffer;

public class ImageConverter extends BaseImageFilter {

	@Override
	public MediaBuffer convertFrame(MediaBuffer inputData) {

		FrameParams inputFrame = inputData.get(FrameParams.class);
		int srcWidth = inputFrame.getWidth();
		int srcHeight = inputFrame.getHeight();
		PixelFormat pixelFormat = inputFrame.getPixelFormat();

		// YUV formats get one plane per component; every other format is treated as a single
		// packed plane.
		int planes = 1;
		if (pixelFormat.isYuv()) {
			planes = pixelFormat.getComponents();
		}

		IntPointer srcLineSizes =
				IntPointer.allocate(planes).collect();
		IntPointer dstLineSizes =
				IntPointer.allocate(planes).collect();
		PPointer<Byte> src =
				PPointer.allocate(planes, Byte.class).collect();
		PPointer<Byte> dst =
				PPointer.allocate(planes, Byte.class).collect();

		int alignment = this.alignment.getValue().intValue();
		int bpp = pixelFormat.getBytesPerPixel();
		// RGB0 and RGB24 override the format's reported bytes per pixel with 4 and 3.
		if (pixelFormat == PixelFormat.RGB0) {
			bpp = 4;
		}
		if (pixelFormat == PixelFormat.RGB24) {
			bpp = 3;
		}

		int[] srcLineSize = new int[planes];
		int[] dstLineSize = new int[planes];

		for (int i = 0; i < planes; i++) {
			srcLineSize[i] = inputFrame.getLineSize(i);
			Pointer<Byte> pointer = Pointer.fromByteBuffer(inputData.getBuffer(i));
			src.asPPointer(Byte.class).at(i).setPointer(pointer);

			// For example, width 1366 at 3 bytes gives 4098, and with alignment 64 that becomes
			// 4160 (65 × 64) for a single-plane format.
			int ls = pixelFormat.getPlaneWidth(i, srcWidth * bpp);
			if (alignment > 1) {
				ls = AVUtilLib.alignUp(ls, alignment);
			}

			dstLineSize[i] = ls;

			int bufferSize = ls * pixelFormat.getPlaneHeight(i, srcHeight);

			Pointer<Byte> p = AVUtilLib.av_malloc(bufferSize + 10000).asPointer(Byte.class);
			dst.asPPointer(Byte.class).at(i).setPointer(p);

		}

		// av_image_copy reads line sizes from native int arrays, so the Java arrays are written
		// into them after the loop.
		srcLineSizes.writeFrom(srcLineSize);
		dstLineSizes.writeFrom(dstLineSize);

		AVPixelFormat pf = AVPixelFormat.fromPixelFormat(pixelFormat);

		AVUtilLib.av_image_copy(dst, dstLineSizes, src, srcLineSizes, pf, srcWidth, srcHeight);

		// Create output.
		VideoFrameBuilder out = new VideoFrameBuilder();
		out.setFrameParams(inputFrame);
		out.setLineSizes(dstLineSize);
		ByteBuffer[] nc = new ByteBuffer[planes];
		int i = 0;
		for (PPointer<Byte> o : dst.asIterable(planes)) {
			// Each output buffer spans line size × plane height, not the whole native allocation.
			nc[i] = o.getPointer().asByteBuffer(dstLineSize[i] * pixelFormat.getPlaneHeight(i, srcHeight));
			i++;
		}

		MediaBufferBuilder pdb = MediaBufferBuilder.propagating(inputData);
		pdb.setPts(inputData.getPts());
		pdb.setDuration(inputData.getDuration());
		pdb.setMetadata(MediaTrack.class, this.track);
		pdb.setMetadata(FrameParams.class, out.build());

		// An effectively final copy of planes is needed for the dispose lambda.
		int finalPlanes = planes;
		pdb.setBuffers(nc);
		pdb.setDisposable(() -> {
			for (PPointer<Byte> o : dst.asIterable(finalPlanes)) {
				AVUtilLib.av_free(o.getPointer());
			}
		});
		return pdb.build();
	}

}
