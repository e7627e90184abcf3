/*
 * Picks a decoder for a video stream and forwards decode, reset and dispose to it. On macOS, H.264
 * with one byte per pixel, ProRes and HEVC go to a VideoToolbox decoder. On Windows, ProRes goes
 * to a dedicated ProRes decoder. If that decoder's configure throws, an ffmpeg HwDecoder takes its
 * place: on Windows with hardware acceleration, on macOS with callbacks that decode straight into
 * IOSurfaces. The buffer callback locks each new surface and stores it in the frame's opaque
 * field; the frame callback later reads it from there, attaches it to the output buffer and
 * unlocks it.
 */
package de.lanteno.media.player;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelFormatType;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.FrameListener;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.process.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareVideoDecoder extends DecoderFilter {
    private Logger logger = LoggerFactory.getLogger(HardwareVideoDecoder.class);
    /**
     * Decoder chosen by configure; decode, reset and dispose all call it, so configure must have
     * run first.
     */
    private Filter decoder;

    public HardwareVideoDecoder() {
        // The DecoderFilter base is given a byte buffer allocator, BGRA as pixel format and full
        // decode resolution.
        super(STDLib.ByteBufferAllocator.getInstance(), PixelFormat.BGRA, DecodeResolution.FULL);
    }

    @Override
    public StageResult configure(Stream2 stream) {
        VideoStream videoStream = (VideoStream) stream;
        VideoCodec videoCodec = videoStream.getCodec();
        PixelFormat scanType = videoStream.getPixelFormat();

        // H.264 qualifies only with one-byte-per-pixel formats, while ProRes and HEVC qualify with
        // any pixel format.
        if (Platform.isMacOS() && ((videoCodec == Codec2.H264 && scanType.getBytesPerPixel() == 1) || videoCodec == Codec2.PRORES || videoCodec == Codec2.HEVC)) {
            logger.debug("Using videotoolbox decoder");
            VideoToolboxDecoder decoder = new VideoToolboxDecoder();
            decoder.getGpuReadbackOption().setValue(false);
            decoder.getOpenGLCompatibilityOption().setValue(true);
            this.decoder = decoder;
        } else if (Platform.isWindows() && videoCodec == Codec2.PRORES) {
            logger.debug("Using apple prores decoder");
            this.decoder = new de.lanteno.prores.codec.Decoder();
        }
        // Any exception leads to the ffmpeg fallback below. That includes the one thrown when
        // neither branch above assigned a decoder and the field is still null.
        try {
            return this.decoder.configure(videoStream);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("Falling back to ffmpeg");
            logger.debug("Using ffmpeg decoder");

            // Captured for the buffer callback, which sizes every surface from the stream
            // dimensions.
            final int width = videoStream.getWidth();
            final int height = videoStream.getHeight();

            HwDecoder decoder = new HwDecoder();

            if (Platform.isWindows()) {
                decoder.getHwAccelEnabled().setValue(true);
            } else if (Platform.isMacOS()) {
                // Runs for each decoded frame. The IOSurface that the buffer callback placed in
                // opaque becomes PROPAGATE metadata on the outgoing buffer, and the lock taken at
                // allocation is released.
                decoder.getFrameCallback().setValue((FrameListener) (frame, bufferBuilder) -> {
                    IOSurfaceAPI.IOSurfaceRef surface = frame.opaque().asTypedPointer(IOSurfaceAPI.IOSurfaceRef.class);

                    bufferBuilder.setMetadata(IOSurfaceAPI.IOSurfaceRef.class, surface, MetadataMode.PROPAGATE);

                    IOSurfaceAPI.IOSurfaceUnlock(surface, IOSurfaceAPI.lockAvoidSync, null);
                });

                // Allocation callback for decoder frames: describes an IOSurface, creates it, and
                // points the frame's data, linesize and buf slots at its planes. Returns 0 on
                // success and unknownError if any step throws.
                decoder.getBuffer2Callback().setValue((AVCodecContext.GetBuffer2Callback) (context, framePtr, flags) -> {
                    Map attrs = new LinkedHashMap<>();

                    CFDictionary.CFDictionaryRef attrsDict = null;

                    try {
                        AVFrame frame = framePtr.get();

                        // Both sizes are aligned to 32 and the height gets two extra rows; if
                        // alignSize rounds up, a 1920x1080 stream yields a 1920x1090 surface.
                        int a_width = AVUtilLib.alignSize(width, 32);
                        int a_height = AVUtilLib.alignSize(height, 32) + 2;

                        // Each key is retained before insertion, balancing the releaseAll(attrs)
                        // in the finally block.
                        attrs.put((CFStringRef) CFBase.retain(IOSurfaceAPI.widthKey), CFNumber.create(a_width));
                        attrs.put((CFStringRef) CFBase.retain(IOSurfaceAPI.heightKey), CFNumber.create(a_height));

                        // No pixel format key is set when the stream format has no CoreVideo
                        // mapping.
                        CVPixelFormatType t = CVPixelFormatType.fromPixelFormat(scanType, videoStream.getColorRange());
                        if (t != null)
                            attrs.put((CFStringRef) CFBase.retain(IOSurfaceAPI.pixelFormatKey), CFNumber.create(t.value()));

                        int planeCount = scanType.getPlaneCount();
                        // A plane count of zero means a packed layout described by one
                        // bytes-per-element value. A positive count gets one dictionary per plane
                        // under planeInfo, and a negative count adds neither.
                        if (planeCount == 0) {
                            attrs.put((CFStringRef) CFBase.retain(IOSurfaceAPI.bytesPerElementKey), CFNumber.create(scanType.getBytesPerPixel()));
                        } else if (planeCount > 0) {
                            List<CFDictionaryRef> planes = new ArrayList<>();
                            try {
                                for (int i = 0; i < scanType.getPlaneCount(); i++) {
                                    Map pm = new LinkedHashMap<>();

                                    try {
                                        pm.put((CFStringRef) CFBase.retain(IOSurfaceAPI.planeWidthKey), CFNumber.create(scanType.planeWidth(i, a_width)));
                                        pm.put((CFStringRef) CFBase.retain(IOSurfaceAPI.planeHeightKey), CFNumber.create(scanType.planeHeight(i, a_height)));
                                        pm.put((CFStringRef) CFBase.retain(IOSurfaceAPI.planeBytesPerElementKey), CFNumber.create(scanType.getBytesPerPixel()));

                                        planes.add(CFDictionary.create(pm));
                                    } finally {
                                        // Runs even when create throws, so this plane's retained
                                        // keys and numbers are always released.
                                        CFBase.releaseAll(pm);
                                    }
                                }
                                attrs.put((CFStringRef) CFBase.retain(IOSurfaceAPI.planeInfoKey), CFArray.create(planes));
                            } finally {
                                CFBase.releaseAll(planes);
                            }
                        }

                        attrsDict = CFDictionary.create(attrs);

                        // One surface for all planes
                        IOSurfaceRef surface = IOSurfaceAPI.IOSurfaceCreate(attrsDict);

                        // One releaser is shared by all plane buffers of this surface and frees it
                        // only after each of them has called it.
                        SurfaceReleaser releaser = new SurfaceReleaser(surface);

                        // Stored so the frame callback can recover this surface from the decoded
                        // frame.
                        frame.opaque(surface.asPointer(Void.class));

                        BytePointer data[] = new BytePointer[AVFrame.AV_NUM_DATA_POINTERS];
                        int lineSize[] = new int[AVFrame.AV_NUM_DATA_POINTERS];
                        Pointer buf[] = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];

                        // At least one pass runs, so a packed format with plane count zero maps
                        // plane 0.
                        for (int i = 0; i < Math.max(planeCount, 1); i++) {
                            data[i] = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(surface, i).asBytePointer();
                            lineSize[i] = (int) IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(surface, i);
                            // The length spans every row of the plane, using the bytes per row the
                            // surface reports rather than the pixel width.
                            final int length = lineSize[i] * (int) IOSurfaceAPI.IOSurfaceGetHeightOfPlane(surface, i);

                            // The releaser is the free callback of each AVBufferRef, and the
                            // retain below counts this buffer, so the count ends equal to the
                            // number of mapped planes.
                            buf[i] = AVBufferRef.fromBytePointer(data[i], length, releaser, 0).ptr;

                            releaser.retain();
                        }

                        frame.data(data);
                        frame.linesize(lineSize);
                        frame.buf(buf);

                        // Stays locked until the frame callback unlocks it after handing the
                        // surface on.
                        IOSurfaceAPI.IOSurfaceLock(surface, IOSurfaceAPI.lockAvoidSync, null);
                    } catch (Exception e1) {
                        logger.error("Failed allocating buffer data", e1);
                        return AVUtilLib.unknownError;
                    } finally {
                        // Only the attribute containers are released here; the surface lives on
                        // until its plane buffers are freed through the releaser.
                        CFBase.releaseAll(attrs);
                        CFBase.release(attrsDict);
                    }
                    return 0;
                });
            }

            // Replaces any decoder chosen above; an exception from this configure reaches the
            // caller.
            this.decoder = decoder;
            return this.decoder.configure(videoStream);
        }
    }

    @Override
    public MediaBuffer decode(MediaBuffer buffer) {
        return this.decoder.process(buffer);
    }

    @Override
    public void reset() {
        this.decoder.reset();
    }

    @Override
    public void dispose() {
        this.decoder.dispose();
    }
}
