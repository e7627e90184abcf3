package de.lanteno.prores;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.time.TimeValue;

/**
 * Native bindings for ProResFormatDescription.h. Each create helper turns stream metadata into
 * native arguments, checks the returned status, and hands the new description handle to the
 * caller.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription extends ProResLibrary {

    /**
     * Enum-typed arguments travel as their native int values. The caller checks the returned
     * status before reading the description out of ioVideoDescriptionRef.
     */
    public static native int ProResVideoFormatDescriptionCreate(
            final ProResTypes$PRVideoCodecType inVideoCodecType,
            final ProResFormatDescription$PRVideoDimensions inVideoDims,
            @NativeType(value = "int32_t") final int inSourcePixelDepth,
            @NativeType(value = "uint32_t") final int inFieldCount,
            @NativeType(value = "ProResFormatDescriptionFieldDetail") final int inFieldDetail,
            @NativeType(value = "ProResFormatDescriptionColorPrimaries") final int inStreamColorPrimaries,
            @NativeType(value = "ProResFormatDescriptionTransferFunction") final int inStreamTransferFunction,
            @NativeType(value = "ProResFormatDescriptionYCbCrMatrix") final int inStreamYCbCrMatrix,
            @NativeType(value = "uint32_t") final int inStreamPixelAspectRatioH,
            @NativeType(value = "uint32_t") final int inStreamPixelAspectRatioV,
            final Pointer<ProResFormatDescription$PRCleanApertureDataRational> inStreamCleanAperture,
            @NativeType(value = "bool") final boolean inStreamPromoteToLuminanceOnly,
            @NativeType(value = "double") final double inStreamOverridePrimariesGamma,
            final Pointer<ProResFormatDescription$ProResVideoFormatDescriptionRef> ioVideoDescriptionRef);

    /**
     * Missing colour metadata gets a fallback chosen by frame height, so this never passes a null
     * enum to native code.
     */
    public static ProResFormatDescription$ProResVideoFormatDescriptionRef createVideoFormatDescription(final VideoStream videoStream,
            final StreamConfig config) {

        final ProResTypes$PRVideoCodecType videoCodecType = ProResTypes$PRVideoCodecType.fromFourCC(videoStream.getFourCC());

        // An explicit depth from the config wins. Otherwise 4444 and 4444 XQ default to 32 and
        // every other codec type to 24.
        final int sourcePixelDepth = config.getDepth().orElse(
                videoCodecType == ProResTypes$PRVideoCodecType.kPRVideoCodecType_AppleProRes4444
                        || videoCodecType == ProResTypes$PRVideoCodecType.kPRVideoCodecType_AppleProRes4444XQ ? 32 : 24);

        // Anything other than PROGRESSIVE, including null, counts as two fields.
        final int fieldCount = videoStream.getDecoderConfig() == ScanType.PROGRESSIVE ? 1 : 2;
        final ProResFormatDescription$ProResFormatDescriptionFieldDetail fieldDetail = ProResFormatDescription$ProResFormatDescriptionFieldDetail.fromScanType(videoStream.getDecoderConfig());
        final ProResFormatDescription$ProResFormatDescriptionColorPrimaries colorPrimaries = ProResFormatDescription$ProResFormatDescriptionColorPrimaries.fromColorPrimaries(videoStream.getColorPrimaries());
        final ProResFormatDescription$ProResFormatDescriptionTransferFunction transferFunction = ProResFormatDescription$ProResFormatDescriptionTransferFunction.fromTransferCharacteristics(videoStream.getColorTransfer());
        final ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix yCbCrMatrix = ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix.fromColorMatrix(videoStream.getColorMatrix());

        final Resolution frameSize = videoStream.getFrameSize();
        // getTertiaryTiming supplies the display aspect ratio that picks the pixel aspect ratio.
        final Dimension2 pixelAspectRatio = pixelAspectRatioFor(frameSize, videoStream.getTertiaryTiming());

        // One-slot holder that receives the native description reference.
        final Pointer<ProResFormatDescription$ProResVideoFormatDescriptionRef> outVideoDescriptionRef = STDLib
                .allocate(1, LIBRARY_HANDLE)
                .asPointer(ProResFormatDescription$ProResVideoFormatDescriptionRef.class);

        final ProResFormatDescription$PRVideoDimensions videoDims = STDLib.allocate(ProResFormatDescription$PRVideoDimensions.class).get();
        // Null for frames that are neither NTSC_D1 nor PAL_D1; a null pointer is then passed
        // instead.
        final ProResFormatDescription$PRCleanApertureDataRational streamCleanAperture = cleanApertureFor(frameSize);

        try {
            videoDims.width(videoStream.getWidth());
            videoDims.height(videoStream.getHeight());

            // Heights above 576 get Rec. 709 primaries and matrix when unmapped. 720 and 1080
            // count as HD; 480 and 576 get SMPTE C and 601. An unmapped transfer function always
            // falls back to 709, whatever the height.
            final boolean isHD = videoStream.getHeight() > 576;

            // @formatter:off
            final int result = ProResVideoFormatDescriptionCreate(
                    videoCodecType,
                    videoDims,
                    sourcePixelDepth,
                    fieldCount,
                    fieldDetail != null ? fieldDetail.value() : ProResFormatDescription$ProResFormatDescriptionFieldDetail.kProResFormatDescriptionFieldDetail_Unknown.value(),
                    colorPrimaries != null ? colorPrimaries.value() :
                        isHD ? ProResFormatDescription$ProResFormatDescriptionColorPrimaries.kProResFormatDescriptionColorPrimaries_ITU_R_709_2.value() :
                            ProResFormatDescription$ProResFormatDescriptionColorPrimaries.kProResFormatDescriptionColorPrimaries_SMPTE_C.value(),
                    transferFunction != null ? transferFunction.value() : ProResFormatDescription$ProResFormatDescriptionTransferFunction.kProResFormatDescriptionTransferFunction_ITU_R_709_2.value(),
                    yCbCrMatrix != null ? yCbCrMatrix.value() :
                        isHD ? ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix.kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2.value() :
                            ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix.kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4.value(),
                    pixelAspectRatio.width,
                    pixelAspectRatio.height,
                    streamCleanAperture != null ? streamCleanAperture.ptr : null,
                    false,
                    0.0,
                    outVideoDescriptionRef);
            // @formatter:on

            ProResStatus.check(result);

            // The reference is read before the finally block frees its holder.
            return outVideoDescriptionRef.get();

        } finally {
            // Only the temporaries and the out holder are freed here. The created description
            // belongs to the caller.
            STDLib.free(videoDims);
            STDLib.free(streamCleanAperture);
            STDLib.free(outVideoDescriptionRef);
        }
    }

    public static native int ProResAudioFormatDescriptionCreate(
            Pointer<ProResTypes$AudioStreamBasicDescription> inSD,
            @NativeType(value = "size_t") long inLayoutSize,
            Pointer<ProResTypes$AudioChannelLayout> inChannelLayout,
            Pointer<ProResFormatDescription$ProResAudioFormatDescriptionRef> outADesc);

    /**
     * Channels are always described by a channel bitmap, not by a layout tag.
     */
    public static ProResFormatDescription$ProResAudioFormatDescriptionRef createAudioFormatDescription(final AudioStream audioStream) {

        final long channelBitmap = ChannelLayout.bitmapOf(audioStream.getSampleFormat());

        // Runs before any allocation, so an unsupported layout throws IllegalArgumentException
        // with nothing to free.
        Preconditions.checkArgument(channelBitmap != 0, "Unsupported channel layout: %s", audioStream.getSampleFormat());

        final ProResTypes$AudioChannelLayout channelLayout = STDLib.allocate(ProResTypes$AudioChannelLayout.class).get();

        final ProResTypes$AudioStreamBasicDescription streamDescription = ProResTypes$AudioStreamBasicDescription.createFromStream(audioStream);

        final Pointer<ProResFormatDescription$ProResAudioFormatDescriptionRef> audioFormatDescriptionRef = STDLib
                .allocate(1, Library.LIBRARY_HANDLE)
                .asPointer(ProResFormatDescription$ProResAudioFormatDescriptionRef.class);

        try {
            // This tag makes mChannelBitmap the only channel description that is read.
            channelLayout.mChannelLayoutTag(ProResTypes$AudioChannelLayoutTag.kAudioChannelLayoutTag_UseChannelBitmap);
            // Only the low 32 bits of the bitmap are kept.
            channelLayout.mChannelBitmap((int) channelBitmap);

            // The layout size tells native code how many bytes of channelLayout to read.
            final int result = ProResAudioFormatDescriptionCreate(streamDescription.ptr, ProResTypes$AudioChannelLayout.SIZEOF, channelLayout.ptr, audioFormatDescriptionRef);
            ProResStatus.check(result);

            return audioFormatDescriptionRef.get();

        } finally {
            STDLib.free(channelLayout);
            STDLib.free(audioFormatDescriptionRef);
            STDLib.free(streamDescription);
        }
    }

    public static native int ProResTimecodeFormatDescriptionCreate(
            final ProResTime.PRTime inStartTime,
            @NativeType(value = "uint32_t") final int inFrameDuration,
            @NativeType(value = "uint32_t") final int inNumberOfFrames,
            @NativeType(value = "const char*") final BytePointer inReelName,
            @NativeType(value = "size_t") final long inReelNameLength,
            @NativeType(value = "int16_t") final short inTimeCodeFormatFlags,
            final Pointer<ProResFormatDescription$ProResTimecodeFormatDescriptionRef> outTimecodeFormatDescription);

    /**
     * The reel name buffer is passed through as is and is never freed here; it stays with the
     * caller.
     */
    public static ProResFormatDescription$ProResTimecodeFormatDescriptionRef createTimecodeFormatDescription(
            final TimeValue startTime,
            @NativeType(value = "uint32_t") final int inFrameDuration,
            @NativeType(value = "uint32_t") final int inNumberOfFrames,
            @NativeType(value = "const char*") final BytePointer inReelName,
            @NativeType(value = "size_t") final long inReelNameLength,
            @NativeType(value = "int16_t") final short inTimeCodeFormatFlags) {

        // Converted to the native time struct, which must be freed with safeFreePRTime.
        final ProResTime.PRTime ptsTime = ProResTime.PRTime.createFrom(startTime);

        final Pointer<ProResFormatDescription$ProResTimecodeFormatDescriptionRef> outputRef = STDLib.allocate(1, LIBRARY_HANDLE)
                .asPointer(ProResFormatDescription$ProResTimecodeFormatDescriptionRef.class);

        try {
            final int result = ProResTimecodeFormatDescriptionCreate(
                    ptsTime,
                    inFrameDuration,
                    inNumberOfFrames,
                    inReelName,
                    inReelNameLength,
                    inTimeCodeFormatFlags,
                    outputRef);

            ProResStatus.check(result);

            // Read before the finally block frees the holder.
            return outputRef.get();

        } finally {
            ProResTime.PRTime.safeFreePRTime(ptsTime);
            STDLib.free(outputRef);
        }
    }

    /* helper */

    @SuppressWarnings("null")
    private static Dimension2 pixelAspectRatioFor(final Resolution resolution, final AspectRatio aspectRatio) {

        // The resolution must not be null. An aspect ratio other than exactly 4:3 or 16:9,
        // including null, skips the D1 cases.
        final boolean f4b3 = AspectRatio.FOUR_BY_THREE.equals(aspectRatio);
        final boolean f16b9 = AspectRatio.SIXTEEN_BY_NINE.equals(aspectRatio);

        // Over the 704 clean width, 704 × 10/11 = 640, and 640:480 is 4:3.
        if (f4b3 && Resolution.NTSC_D1.equals(resolution)) {
            return new Dimension2(10, 11);
        }

        // 704 × 40/33 ≈ 853.3, and 853.3:480 is 16:9.
        if (f16b9 && Resolution.NTSC_D1.equals(resolution)) {
            return new Dimension2(40, 33);
        }

        // Over the PAL clean width, 41472/59 × 59/54 = 768, and 768:576 is 4:3.
        if (f4b3 && Resolution.PAL_D1.equals(resolution)) {
            return new Dimension2(59, 54);
        }

        // 41472/59 × 118/81 = 1024, and 1024:576 is 16:9.
        if (f16b9 && Resolution.PAL_D1.equals(resolution)) {
            return new Dimension2(118, 81);
        }

        // Matched by size, not by a constant: 1280 × 3/2 = 1920 displayed width.
        if ((1280 == resolution.width && 1080 == resolution.height)) {
            return new Dimension2(3, 2);
        }

        if (Resolution.HD_960x720.equals(resolution) || Resolution.HDV_1080.equals(resolution)) {
            return new Dimension2(4, 3);
        }

        // Square pixels for every other frame size.
        return new Dimension2(1, 1);
    }

    /**
     * Returns a newly allocated struct that the caller must free, or null when no clean aperture
     * applies.
     */
    private static ProResFormatDescription$PRCleanApertureDataRational cleanApertureFor(final Resolution resolution) {

        if (Resolution.NTSC_D1.equals(resolution)) {
            return ProResFormatDescription$PRCleanApertureDataRational.createFromArray(new int[] {

            // @formatter:off
                    704, 1,
                    480, 1,
                    0,   1, // NTSC DV has a horizontal centered clean aperture
                    0,   1 });
            // @formatter:on

        } else if (Resolution.PAL_D1.equals(resolution)) {

            // Width 576·72/59 = 41472/59 ≈ 702.9 pixels, height 576, centred with zero offsets.
            return ProResFormatDescription$PRCleanApertureDataRational.createFromArray(new int[] {

            // @formatter:off
                    576*72, 59,
                    576, 1,
                    0, 1, // PAL DV has a horizontal centered clean aperture
                    0, 1 });
            // @formatter:on
        }

        return null;
    }
}
