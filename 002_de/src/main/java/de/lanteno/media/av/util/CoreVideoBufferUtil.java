/*
 * Translates this library's codec and pixel-format values to and from Core Media and Core Video
 * identifiers, and wraps a decoded MediaBuffer frame as a Core Video pixel buffer.
 * createImageBufferWithCopy reads the frame's FrameParams and VideoTrack. It builds either a
 * planar or a single-plane CVPixelBuffer over the frame's direct memory and registers a release
 * callback that frees or releases that memory once Core Video drops the buffer.
 * applyFrameAttributes then copies aspect ratio, colour, field and quality metadata from the track
 * onto the buffer as propagating attachments.
 */
package de.lanteno.media.av.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFMutableDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.coremedia.EncoderSpecification;
import de.lanteno.apple.frameworks.quartzcore.CVAttachmentMode;
import de.lanteno.apple.frameworks.quartzcore.CVImageBuffer;
import de.lanteno.apple.frameworks.quartzcore.CVPixelBuffer;
import de.lanteno.apple.frameworks.quartzcore.PixelFormats;
import de.lanteno.jna.CallbackReferences;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.TrackInfo;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.prores.ProResProfile;

import java.nio.ByteBuffer;

public class CoreVideoBufferUtil {

    /**
     * Codecs are matched by reference with ==, so only the Codec constants themselves are
     * recognised. RAW yields null, meaning there is no compressed encoder type. For PRORES a null
     * profile defaults to 422, while a profile that is not a ProResProfile, or matches none of the
     * five listed, throws.
     */
    public static EncoderSpecification toCMCodecType(VideoCodec codec, NamedEntity profile) {
        if (codec == Codec.H264) {
            return EncoderSpecification.kCMVideoCodecType_H264;
        } else if (codec == Codec.PRORES) {
            if (profile == null) {
                return EncoderSpecification.kCMVideoCodecType_AppleProRes422;
            }
            if (profile instanceof ProResProfile) {
                ProResProfile proResProfile = (ProResProfile) profile;
                if (proResProfile.equals(ProResProfile.PRORES_422)) {
                    return EncoderSpecification.kCMVideoCodecType_AppleProRes422;
                } else if (proResProfile.equals(ProResProfile.PRORES_422_HQ)) {
                    return EncoderSpecification.kCMVideoCodecType_AppleProRes422HQ;
                } else if (proResProfile.equals(ProResProfile.PRORES_422_LT)) {
                    return EncoderSpecification.kCMVideoCodecType_AppleProRes422LT;
                } else if (proResProfile.equals(ProResProfile.PRORES_422_PROXY)) {
                    return EncoderSpecification.kCMVideoCodecType_AppleProRes422Proxy;
                } else if (proResProfile.equals(ProResProfile.PRORES_4444)) {
                    return EncoderSpecification.kCMVideoCodecType_AppleProRes4444;
                }
            }
            throw new IllegalArgumentException("no ProRes Profile " + profile);
        } else if (codec == Codec.MPEG4) {
            return EncoderSpecification.kCMVideoCodecType_MPEG4Video;
        } else if (codec == Codec.JPG) {
            return EncoderSpecification.kCMVideoCodecType_JPEG;
        } else if (codec == Codec.MPEG2) {
            return EncoderSpecification.kCMVideoCodecType_MPEG2Video;
        } else if (codec == VideoCodec.RAW) {
            return null;
        } else {
            throw new IllegalArgumentException("Unsupported codec " + codec);
        }
    }


    /**
     * A null fmt fails with a NullPointerException from the switch itself, not with the
     * IllegalArgumentException below.
     */
    public static int toCVPixelFormat(PixelFormat fmt) {

        switch (fmt) {
            case BGRA:
                return PixelFormats.pixelFormatBgra;
            case UYVY422:
                return PixelFormats.pixelFormat2vuy;
            case YUV420P:
                return PixelFormats.pixelFormatY420;
            case V210:
                return PixelFormats.pixelFormatV210;
            case AYUV64LE:
                return PixelFormats.pixelFormatY416;
            case YUYV422:
                return PixelFormats.pixelFormatYuvs;
        }

        throw new IllegalArgumentException("Unsupported Pixel Format " + fmt);
    }


    /**
     * Inverse of toCVPixelFormat: each of the six formats mapped there comes back unchanged here,
     * and any other code throws.
     */
    public static PixelFormat fromCVPixelFormat(int fmt) {
        if (fmt == PixelFormats.pixelFormatBgra) {
            return PixelFormat.BGRA;
        } else if (fmt == PixelFormats.pixelFormat2vuy) {
            return PixelFormat.UYVY422;
        } else if (fmt == PixelFormats.pixelFormatY420) {
            return PixelFormat.YUV420P;
        } else if (fmt == PixelFormats.pixelFormatV210) {
            return PixelFormat.V210;
        } else if (fmt == PixelFormats.pixelFormatY416) {
            return PixelFormat.AYUV64LE;
        } else if (fmt == PixelFormats.pixelFormatYuvs) {
            return PixelFormat.YUYV422;
        }

        throw new IllegalArgumentException("Unsupported Pixel Format " + fmt);
    }


    /**
     * Shares the frame's memory instead of copying it; the frame stays retained until Core Video
     * releases the buffer.
     */
    public static CVImageBuffer createImageBuffer(MediaBuffer frame) {
        return createImageBufferWithCopy(frame, false);
    }


    /**
     * Precondition: the frame must carry FrameParams and a TrackInfo that is a VideoTrack, or the
     * cast fails. Its planes must be direct ByteBuffers, because their native addresses are handed
     * straight to Core Video.
     */
    public static CVImageBuffer createImageBufferWithCopy(MediaBuffer frame, boolean copy) {
        FrameParams frameParams = frame.getAs(FrameParams.class);

        VideoTrack videoTrack = (VideoTrack) frame.get(TrackInfo.class);

        PixelFormat pixelFormat = frameParams.getPixelFormat();

        if (pixelFormat.isPlanar()) {

            // The plane width and height arrays below are built with exactly three entries, one
            // luma plane and two chroma planes, so other channel counts are rejected up front.
            if (pixelFormat.getChannelCount() != 3) {
                throw new IllegalArgumentException("only 3 channel pix format supported");
            }

            CFDictionary pixelAttributes = null;

            ByteBuffer[] planes = frame.getPlanes();
            ByteBuffer[] data;

            if (copy) {
                // copy each plane into freshly allocated native memory
                data = new ByteBuffer[planes.length];

                for (int i = 0; i < planes.length; i++) {
                    // The malloc'd block is owned by the pixel buffer and freed in the release
                    // callback. put advances both buffers' positions, so both are rewound: the
                    // source stays readable and the copy is addressed from its start.
                    data[i] = Native.getDirectByteBuffer(Native.malloc(planes[i].capacity()), planes[i].capacity()).put(planes[i]);
                    planes[i].rewind();
                    data[i].rewind();
                }
            } else {
                data = planes;
                // This retain is balanced by the release in the callback, keeping the shared
                // planes alive while Core Video reads them.
                frame.retain();
            }

            // Chroma planes are the luma size shifted right; for example, a width of 1920 with a
            // chromaWidthShift of 1 gives 960 for planes 1 and 2. Likewise a height of 1080 with a
            // shift of 1 gives 540.
            long[] planeWidth = new long[]{frameParams.getWidth(), frameParams.getWidth() >> pixelFormat.chromaWidthShift, frameParams.getWidth() >> pixelFormat.chromaWidthShift};
            long[] planeHeight = new long[]{frameParams.getHeight(), frameParams.getHeight() >> pixelFormat.chromaHeightShift, frameParams.getHeight() >> pixelFormat.chromaHeightShift};

            Pointer[] planeBaseAddress = new Pointer[data.length];
            long[] bytesPerRow = new long[data.length];

            for (int i = 0; i < data.length; i++) {
                planeBaseAddress[i] = Native.getDirectBufferPointer(data[i]);
                bytesPerRow[i] = frameParams.getBytesPerRow(i);
            }

            // Runs when Core Video frees the pixel buffer. It captures copy, data and frame, so it
            // frees exactly the blocks allocated above in copy mode, or drops the single retain
            // otherwise.
            CVPixelBuffer.PlaneBufferReleaseCallback releaseCallback = new CVPixelBuffer.PlaneBufferReleaseCallback() {
                @Override
                public void ptrToVoid(Pointer p) {
                    if (copy) {
                        for (ByteBuffer buffer : data) {
                            Native.free(Pointer.nativeValue(Native.getDirectBufferPointer(buffer)));
                        }
                    } else {
                        frame.release();
                    }
                }
            };

            // Holds a strong Java reference so the JNA callback object is not garbage collected
            // while native code can still call it.
            CallbackReferences.keep(releaseCallback);

            // Passes 0 as the total data size and null pixel attributes. Plane addresses, sizes
            // and strides come from the arrays filled above.
            return applyFrameAttributes(videoTrack, CVPixelBuffer.createWithPlanarBytes(frameParams.getWidth(), frameParams.getHeight(), toCVPixelFormat(pixelFormat), 0L, pixelFormat.getChannelCount(), planeBaseAddress,
                    planeWidth, planeHeight, bytesPerRow, releaseCallback, pixelAttributes));

        } else {
            // Packed formats use only plane 0 and always share the frame's memory, so the copy
            // flag has no effect on this path.
            frame.retain();

            CVPixelBuffer.PixelBufferReleaseCallback releaseCallback = new CVPixelBuffer.PixelBufferReleaseCallback() {
                @Override
                public void ptrToVoid(Pointer p) {
                    frame.release();
                }
            };

            CallbackReferences.keep(releaseCallback);

            return applyFrameAttributes(videoTrack, CVPixelBuffer.createWithBytes(frameParams.getWidth(), frameParams.getHeight(), toCVPixelFormat(pixelFormat), Native.getDirectBufferPointer(frame.getPlane(0)),
                    frameParams.getBytesPerRow(0), releaseCallback, null));
        }
    }

    /**
     * Each Core Foundation object created here is released right after it is attached, following
     * the create/release ownership rule. The buffer keeps whatever it needs, and the same buffer
     * is returned for chaining.
     */
    private static CVPixelBuffer applyFrameAttributes(VideoTrack videoTrack, CVPixelBuffer imageBuffer) {
        CFMutableDictionary imageBufferAttachments = CFMutableDictionary.create();
        SampleBufferConverter.setPixelAspectRatio(imageBufferAttachments, videoTrack.getPixelAspectRatio());
        SampleBufferConverter.setColorPrimaries(imageBufferAttachments, videoTrack.getColorPrimaries());
        SampleBufferConverter.setYCbCrMatrix(imageBufferAttachments, videoTrack.getYCbCrMatrix());

        imageBuffer.setAttachments(imageBufferAttachments, CVAttachmentMode.kCVAttachmentModeShouldPropagate);

        imageBufferAttachments.release();

        // Any scan type other than PROGRESSIVE is treated as interlaced with two fields.
        // Top-field-first maps to the spatial first-line-early detail, and every other interlaced
        // type maps to first-line-late.
        if (videoTrack.getScanType() != ScanType.PROGRESSIVE) {
            CFNumber cfFieldCount = CFNumber.create(2);
            imageBuffer.setAttachment(CVImageBuffer.FieldCountKey.value(), cfFieldCount, CVAttachmentMode.kCVAttachmentModeShouldPropagate);
            cfFieldCount.release();
            if (videoTrack.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) {
                imageBuffer.setAttachment(CVImageBuffer.FieldDetailKey.value(), CVImageBuffer.FieldDetailSpatialFirstLineEarly.value(), CVAttachmentMode.kCVAttachmentModeShouldPropagate);
            } else {
                imageBuffer.setAttachment(CVImageBuffer.FieldDetailKey.value(), CVImageBuffer.FieldDetailSpatialFirstLineLate.value(), CVAttachmentMode.kCVAttachmentModeShouldPropagate);
            }
        } else if (videoTrack.getScanType() == ScanType.PROGRESSIVE) {
            CFNumber cfFieldCount = CFNumber.create(1);
            imageBuffer.setAttachment(CVImageBuffer.FieldCountKey.value(), cfFieldCount, CVAttachmentMode.kCVAttachmentModeShouldPropagate);
            cfFieldCount.release();
        }

        // Quality extensions are attached only when the track supplies them; otherwise no extra
        // dictionary is created.
        if (videoTrack.getQualityExtensions() != null) {
            CFMutableDictionary qualityExtensions = CFMutableDictionary.create();
            SampleBufferConverter.setQualityExtensions(qualityExtensions, videoTrack.getQualityExtensions());
            imageBuffer.setAttachments(qualityExtensions, CVAttachmentMode.kCVAttachmentModeShouldPropagate);
            qualityExtensions.release();
        }
        return imageBuffer;
    }

    /**
     * Reverse of toCMCodecType, except that all five ProRes variants collapse to PRORES, so the
     * profile cannot be recovered. A null codec fails in the switch, and any unlisted type throws.
     */
    public static Codec fromCMCodecType(EncoderSpecification codec) {
        switch (codec) {
            case kCMVideoCodecType_H264:
                return Codec.H264;
            case kCMVideoCodecType_MPEG4Video:
                return Codec.MPEG4;
            case kCMVideoCodecType_AppleProRes422:
                return Codec.PRORES;
            case kCMVideoCodecType_AppleProRes422HQ:
                return Codec.PRORES;
            case kCMVideoCodecType_AppleProRes422LT:
                return Codec.PRORES;
            case kCMVideoCodecType_AppleProRes422Proxy:
                return Codec.PRORES;
            case kCMVideoCodecType_AppleProRes4444:
                return Codec.PRORES;
            case kCMVideoCodecType_MPEG2Video:
                return Codec.MPEG2;
            case kCMVideoCodecType_JPEG:
                return Codec.JPG;
        }

        throw new IllegalArgumentException("Unsupported codec  " + codec);
    }
}
