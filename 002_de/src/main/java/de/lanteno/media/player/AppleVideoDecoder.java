/*
 * Decodes a video track through one of two decoders and forwards every later call to the one
 * chosen. H.264 with one byte per pixel and ProRes first try the VideoToolbox decoder. If its open
 * throws IllegalArgumentException, or for any other track, an ffmpeg decoder is set up that
 * decodes into IOSurfaces. Its buffer callback creates and locks one surface per frame, and its
 * frame callback attaches that surface to the output buffer and unlocks it.
 */
package de.lanteno.media.player;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArrayBuilder;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionaryBuilder;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.ffmpeg.encoder.VideoDecoder;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppleVideoDecoder extends BaseFilter {

	private Logger log = LoggerFactory.getLogger(AppleVideoDecoder.class);

	private Filter delegate;

	@Override
	public FilterResult open(MediaTrack track) {
		VideoTrack vt = (VideoTrack) track;
		VideoCodec codecId = vt.getCodecId();
		PixelFormat pixelFormat = vt.getPixelFormat();

		// && binds tighter than ||, so H.264 is sent here only with one byte per pixel, while
		// ProRes is sent here at any pixel format.
		if (codecId == Codec.H264 && pixelFormat.getBytesPerPixel() == 1 || codecId == Codec.PRORES) {
			log.debug("Using videotoolbox decoder");
			delegate = new VideoToolboxDecoder();
			// An IllegalArgumentException from open falls through to the ffmpeg path below, where
			// delegate is assigned again.
			try {
				return delegate.open(vt);
			} catch (IllegalArgumentException e) {
				log.debug(e.getMessage());
				log.debug("Falling back to ffmpeg");
			}
		}

		log.debug("Using ffmpeg decoder");

		int profile = vt.getProfile();
		int level = vt.getLevel();

		VideoDecoder videoDecoder = new VideoDecoder();

		videoDecoder.getFrameCallback().setValue((frame, mediaBuffer) -> {
			// The buffer callback below stored the surface pointer in the frame's opaque field.
			IOSurfaceAPI.IOSurfaceRef ioSurface = frame.opaque().asTypedPointer(IOSurfaceAPI.IOSurfaceRef.class);
			mediaBuffer.setMetadata(IOSurfaceAPI.IOSurfaceRef.class, ioSurface, MetadataMode.PROPAGATE);

			// release the lock taken when the buffer was allocated
			IOSurfaceAPI.IOSurfaceUnlock(ioSurface, IOSurfaceAPI.lockAvoidSync, null);
		});

		// ffmpeg calls this to allocate each frame's memory. It returns 0 once the frame's data,
		// linesize and buf point into a new IOSurface, or 1 if any exception is thrown.
		videoDecoder.getBufferCallback().set((avCodecContextPointer, avFrameP, i) -> {
			try {
				AVFrame frame = avFrameP.get();

				CFDictionaryBuilder dictBuilder = new CFDictionaryBuilder();

				int width = AVUtilLib.alignUp(profile, 32);
				int height = AVUtilLib.alignUp(level, 32) + 2;

				dictBuilder.put(IOSurfaceAPI.widthKey, CFNumber.create(width));
				dictBuilder.put(IOSurfaceAPI.heightKey, CFNumber.create(height));

				CVPixelBuffer.CVPixelFormatType fmt = CVPixelBuffer.CVPixelFormatType.fromPixelFormat(pixelFormat, vt.getColorRange());

				// With no matching CoreVideo format, the surface is created without a pixel format
				// key.
				if (fmt != null) {
					dictBuilder.put(IOSurfaceAPI.pixelFormatKey, CFNumber.create(fmt.value()));
				}

				int planes = pixelFormat.getPlanes();

				// Zero planes means a packed layout, which is described by one bytes-per-element
				// value. A negative count adds neither key.
				if (planes == 0) {
					dictBuilder.put(IOSurfaceAPI.bytesPerElementKey, CFNumber.create(pixelFormat.getBytesPerPixel()));
				} else if (planes > 0) {
					CFArrayBuilder planeBuilder = new CFArrayBuilder();

					// pixelFormat-specific properties
					for (int plane = 0; plane < pixelFormat.getPlanes(); plane++) {
						CFDictionaryBuilder planeDict = new CFDictionaryBuilder();
						planeDict.put(IOSurfaceAPI.planeWidthKey, CFNumber.create(pixelFormat.getPlaneWidth(plane, width)));
						planeDict.put(IOSurfaceAPI.planeHeightKey, CFNumber.create(pixelFormat.getPlaneHeight(plane, height)));
						planeDict.put(IOSurfaceAPI.planeBytesPerElementKey, CFNumber.create(pixelFormat.getBytesPerPixel()));

						planeBuilder.add(planeDict.build().ref);
					}

					dictBuilder.put(IOSurfaceAPI.planeInfoKey, planeBuilder.build().ref);
				}

				IOSurfaceAPI.IOSurfaceRef surface = IOSurfaceAPI.IOSurfaceCreate(dictBuilder.build().ref);

				// The holder is retained once per plane buffer, so the surface is released only
				// after ffmpeg has freed every plane's AVBufferRef.
				IOSurfaceHolder holder = new IOSurfaceHolder(surface);

				frame.opaque(surface.asPointer(Void.class));

				Pointer<Byte>[] dataBuf = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];
				int[] lineSize = new int[AVFrame.AV_NUM_DATA_POINTERS];
				Pointer<AVBufferRef>[] bufRef = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];

				// Math.max makes packed formats (planes == 0) still map plane 0, so the frame
				// always gets at least one data pointer.
				for (int plane = 0; plane < Math.max(planes, 1); plane++) {
					dataBuf[plane] = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(surface, plane).asPointer(Byte.class);
					lineSize[plane] = (int) IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(surface, plane);

					// Each plane buffer spans the row stride times the frame height. For example,
					// a stride of 64 bytes and 4 rows gives 256 bytes.
					bufRef[plane] = AVBufferRef.create(dataBuf[plane], lineSize[plane] * frame.height(), holder, 0).ptr;
					holder.retain();
				}

				frame.data(dataBuf);
				frame.linesize(lineSize);
				frame.buf(bufRef);

				// The lock stays held until the frame callback unlocks the surface after the frame
				// is decoded.
				IOSurfaceAPI.IOSurfaceLock(surface, IOSurfaceAPI.lockAvoidSync, null);

				return 0;
			} catch (Exception e) {
				log.error("Failed allocating buffer data", e);
				return 1;
			}
		});

		delegate = videoDecoder;

		return delegate.open(vt);
	}

	@Override
	public MediaBuffer decodeFrame(MediaBuffer buffer) {
		// open must run first, because delegate is only assigned there. The same holds for close
		// and flush.
		return delegate.decodeFrame(buffer);
	}

	@Override
	public void close() {
		delegate.close();
	}

	@Override
	public void flush() {
		delegate.flush();
	}


}
