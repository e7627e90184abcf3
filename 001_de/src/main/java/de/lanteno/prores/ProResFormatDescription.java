/*
 * Builds native ProRes format descriptions for video, audio and timecode tracks from the program's
 * stream models, through JNI bindings declared as static native methods. Each create method
 * follows the same steps: it turns Java values into native structs and int constants, callocs a
 * one-pointer out slot and calls the native creator. It then passes the status to
 * ProResErrors.check, reads the new reference from the slot and frees every temporary in a finally
 * block. The nested Struct classes mirror C structs whose sizes come from native SIZEOF calls. The
 * nested enums map media-model values to native constants whose numbers come from native value().
 */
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
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.time.Timecode.TimecodeFlag;

@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription extends ProResLibrary {

    /**
     * Native creator; it returns a status code that createVideoFormatDescription hands to
     * ProResErrors.check, and fills ioVideoDescriptionRef with the new reference.
     */
    public static native int ProResVideoFormatDescriptionCreate(
            final ProResTypes.PRVideoCodecType inVideoCodecType,
            final PRVideoDimensions inVideoDims,
            @NativeType(value = "int32_t") final int inSourcePixelDepth,
            @NativeType(value = "uint32_t") final int inFieldCount,
            @NativeType(value = "ProResFormatDescriptionFieldDetail") final int inFieldDetail,
            @NativeType(value = "ProResFormatDescriptionColorPrimaries") final int inStreamColorPrimaries,
            @NativeType(value = "ProResFormatDescriptionTransferFunction") final int inStreamTransferFunction,
            @NativeType(value = "ProResFormatDescriptionYCbCrMatrix") final int inStreamYCbCrMatrix,
            @NativeType(value = "uint32_t") final int inStreamPixelAspectRatioH,
            @NativeType(value = "uint32_t") final int inStreamPixelAspectRatioV,
            final Pointer<PRCleanApertureDataRational> inStreamCleanAperture,
            @NativeType(value = "bool") final boolean inStreamPromoteToLuminanceOnly,
            @NativeType(value = "double") final double inStreamOverridePrimariesGamma,
            final Pointer<ProResVideoFormatDescriptionRef> ioVideoDescriptionRef);

    /**
     * Derives every native argument from the stream and config, and picks defaults by frame height
     * when colour data is missing. The returned reference is the only native object that outlives
     * the call; videoDims, the clean aperture and the out slot are freed here.
     */
    public static ProResVideoFormatDescriptionRef createVideoFormatDescription(final VideoStream videoStream,
            final StreamConfig config) {

        // The codec type comes from the stream's FourCC, and it also selects the default pixel
        // depth below.
        final ProResTypes.PRVideoCodecType videoCodecType = ProResTypes.PRVideoCodecType.fromFourCC(videoStream.getFourCC());

        // The default given to valueOrDefault is 32 for ProRes 4444 and 4444 XQ and 24 for every
        // other codec type.
        final int sourcePixelDepth = config.getDepth().valueOrDefault(
                videoCodecType == ProResTypes.PRVideoCodecType.kPRVideoCodecType_AppleProRes4444
                        || videoCodecType == ProResTypes.PRVideoCodecType.kPRVideoCodecType_AppleProRes4444XQ ? 32 : 24);

        // Only PROGRESSIVE counts as one field; the interlaced orders, any other scan type and
        // null all yield two.
        final int fieldCount = videoStream.getScanType() == ScanType.PROGRESSIVE ? 1 : 2;
        // fromScanType maps null and progressive input to Unknown, so fieldDetail is set even when
        // the scan type is missing.
        final ProResFormatDescriptionFieldDetail fieldDetail = ProResFormatDescriptionFieldDetail.fromScanType(videoStream.getScanType());
        // This mapper and the two that follow return null for null or unmapped inputs, and the
        // native call below replaces each null with a default.
        final ProResFormatDescriptionColorPrimaries colorPrimaries = ProResFormatDescriptionColorPrimaries.fromColorPrimaries(videoStream.getColorPrimaries());
        final ProResFormatDescriptionTransferFunction transferFunction = ProResFormatDescriptionTransferFunction.fromTransferCharacteristics(videoStream.getColorTransfer());
        final ProResFormatDescriptionYCbCrMatrix yCbCrMatrix = ProResFormatDescriptionYCbCrMatrix.fromColorMatrix(videoStream.getColorMatrix());

        final Resolution frameSize = videoStream.getFrameSize();
        // Worked case: an NTSC_D1 frame flagged 4:3 gives 10:11, passed below as the horizontal
        // and vertical ratio arguments.
        final Dimension2 pixelAspectRatio = pixelAspectRatioFor(frameSize, videoStream.getDisplayAspectRatio());

        // calloc zeroes the one-pointer slot; the native call writes the created reference into
        // it, and get() reads it back after a successful check.
        final Pointer<ProResVideoFormatDescriptionRef> outVideoDescriptionRef = STDLib
                .calloc(1, pointerSize)
                .asPointer(ProResVideoFormatDescriptionRef.class);

        final PRVideoDimensions videoDims = STDLib.allocate(PRVideoDimensions.class).get();
        // Null for any frame size other than NTSC_D1 and PAL_D1; in that case the call passes a
        // null pointer in place of a clean aperture.
        final PRCleanApertureDataRational streamCleanAperture = cleanApertureFor(frameSize);

        try {
            videoDims.width(videoStream.getWidth());
            videoDims.height(videoStream.getHeight());

            // The height threshold is used only for colour defaults. A 720-line stream counts as
            // HD and gets ITU-R 709-2 primaries and matrix, while a 576-line stream gets SMPTE-C
            // primaries and the ITU-R 601-4 matrix. The transfer function defaults to 709-2 at
            // every height, luminance-only promotion stays off and the primaries-gamma override is
            // 0.0 in every call.
            final boolean isHD = videoStream.getHeight() > 576;

            // @formatter:off
            final int result = ProResVideoFormatDescriptionCreate(
                    videoCodecType,
                    videoDims,
                    sourcePixelDepth,
                    fieldCount,
                    fieldDetail != null ? fieldDetail.value() : ProResFormatDescriptionFieldDetail.kProResFormatDescriptionFieldDetail_Unknown.value(),
                    colorPrimaries != null ? colorPrimaries.value() :
                        isHD ? ProResFormatDescriptionColorPrimaries.kProResFormatDescriptionColorPrimaries_ITU_R_709_2.value() :
                            ProResFormatDescriptionColorPrimaries.kProResFormatDescriptionColorPrimaries_SMPTE_C.value(),
                    transferFunction != null ? transferFunction.value() : ProResFormatDescriptionTransferFunction.kProResFormatDescriptionTransferFunction_ITU_R_709_2.value(),
                    yCbCrMatrix != null ? yCbCrMatrix.value() :
                        isHD ? ProResFormatDescriptionYCbCrMatrix.kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2.value() :
                            ProResFormatDescriptionYCbCrMatrix.kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4.value(),
                    pixelAspectRatio.width,
                    pixelAspectRatio.height,
                    streamCleanAperture != null ? streamCleanAperture.ptr : null,
                    false,
                    0.0,
                    outVideoDescriptionRef);
            // @formatter:on

            ProResErrors.check(result);

            // Reached only when check did not throw; the reference read here is not freed by this
            // method, so it outlives the call.
            return outVideoDescriptionRef.get();

        } finally {
            // Runs on success and on failure; the out slot is freed, but not the reference it
            // held.
            STDLib.freeStruct(videoDims);
            STDLib.freeStruct(streamCleanAperture);
            STDLib.free(outVideoDescriptionRef);
        }
    }

    /**
     * Native audio creator; inLayoutSize gives the byte size of the channel layout struct passed
     * in inChannelLayout.
     */
    public static native int ProResAudioFormatDescriptionCreate(
            Pointer<ProResTypes.AudioStreamBasicDescription> inSD,
            @NativeType(value = "size_t") long inLayoutSize,
            Pointer<ProResTypes.AudioChannelLayout> inChannelLayout,
            Pointer<ProResAudioFormatDescriptionRef> outADesc);

    /**
     * Describes the channel layout only as a bitmap, so any layout that ChannelLayout.toMask maps
     * to 0 is rejected before native memory is allocated.
     */
    public static ProResAudioFormatDescriptionRef createAudioFormatDescription(final AudioStream audioStream) {

        final long channelBitmap = ChannelLayout.toMask(audioStream.getChannelLayout());

        // Guava's checkArgument throws IllegalArgumentException with the layout in the message.
        Preconditions.checkArgument(channelBitmap != 0, "Unsupported channel layout: %s", audioStream.getChannelLayout());

        final ProResTypes.AudioChannelLayout channelLayout = STDLib.allocate(ProResTypes.AudioChannelLayout.class).get();

        // Built from the stream's own properties and freed with freeStruct in the finally block,
        // alongside the layout.
        final ProResTypes.AudioStreamBasicDescription streamDescription = ProResTypes.AudioStreamBasicDescription.createFromStream(audioStream);

        final Pointer<ProResAudioFormatDescriptionRef> audioFormatDescriptionRef = STDLib
                .calloc(1, Library.pointerSize)
                .asPointer(ProResAudioFormatDescriptionRef.class);

        try {
            // The tag and the bitmap are set together; the tag selects the bitmap form of the
            // layout.
            channelLayout.mChannelLayoutTag(ProResTypes.AudioChannelLayoutTag.kAudioChannelLayoutTag_UseChannelBitmap);
            // The cast keeps the low 32 bits of the mask, matching the int setter.
            channelLayout.mChannelBitmap((int) channelBitmap);

            // Passes the Java-side SIZEOF of one AudioChannelLayout as inLayoutSize, the size of
            // the single struct allocated above.
            final int result = ProResAudioFormatDescriptionCreate(streamDescription.ptr, ProResTypes.AudioChannelLayout.SIZEOF, channelLayout.ptr, audioFormatDescriptionRef);
            ProResErrors.check(result);

            // The reference is returned unfreed; only the slot that carried it is released below.
            return audioFormatDescriptionRef.get();

        } finally {
            STDLib.freeStruct(channelLayout);
            STDLib.free(audioFormatDescriptionRef);
            STDLib.freeStruct(streamDescription);
        }
    }

    /**
     * Native timecode creator; the flags argument is an int16 bit mask.
     */
    public static native int ProResTimecodeFormatDescriptionCreate(
            final ProResTime.PRTime inStartTime,
            @NativeType(value = "uint32_t") final int inFrameDuration,
            @NativeType(value = "uint32_t") final int inNumberOfFrames,
            @NativeType(value = "const char*") final BytePointer inReelName,
            @NativeType(value = "size_t") final long inReelNameLength,
            @NativeType(value = "int16_t") final short inTimeCodeFormatFlags,
            final Pointer<ProResTimecodeFormatDescriptionRef> outTimecodeFormatDescription);

    /**
     * Only the start time is converted here. Frame duration, frame count, reel name bytes, name
     * length and flags go to native code unchanged, so the length must match the bytes behind the
     * pointer, and the flags can come from ProResTimecodeFlags.fromTimeCodeFlags.
     */
    public static ProResTimecodeFormatDescriptionRef createTimecodeFormatDescription(
            final TimeValue startTime,
            @NativeType(value = "uint32_t") final int inFrameDuration,
            @NativeType(value = "uint32_t") final int inNumberOfFrames,
            @NativeType(value = "const char*") final BytePointer inReelName,
            @NativeType(value = "size_t") final long inReelNameLength,
            @NativeType(value = "int16_t") final short inTimeCodeFormatFlags) {

        // The PRTime is allocated here and released by safeFreePRTime in the finally block, on
        // success or failure.
        final ProResTime.PRTime ptsTime = ProResTime.PRTime.createFrom(startTime);

        final Pointer<ProResTimecodeFormatDescriptionRef> outputRef = STDLib.calloc(1, pointerSize)
                .asPointer(ProResTimecodeFormatDescriptionRef.class);

        try {
            final int result = ProResTimecodeFormatDescriptionCreate(
                    ptsTime,
                    inFrameDuration,
                    inNumberOfFrames,
                    inReelName,
                    inReelNameLength,
                    inTimeCodeFormatFlags,
                    outputRef);

            ProResErrors.check(result);

            // The reference is not freed here; only the out slot and the PRTime are.
            return outputRef.get();

        } finally {
            ProResTime.PRTime.safeFreePRTime(ptsTime);
            STDLib.free(outputRef);
        }
    }

    /* helper */

    @SuppressWarnings("null")
    private static Dimension2 pixelAspectRatioFor(final Resolution resolution, final AspectRatio aspectRatio) {

        // Checks run in order and the first match wins. The four D1 cases need both the frame size
        // and a 4:3 or 16:9 aspect, 1280x1080 is matched by its dimensions alone, 960x720 and
        // HDV_1080 share 4:3, and everything else is square 1:1. For example, PAL_D1 at 16:9 gives
        // 118:81, while PAL_D1 with any other aspect ratio falls through to 1:1.
        final boolean f4b3 = AspectRatio.STANDARD_4_3.equals(aspectRatio);
        final boolean f16b9 = AspectRatio.WIDESCREEN_16_9.equals(aspectRatio);

        if (f4b3 && Resolution.NTSC_D1.equals(resolution)) {
            return new Dimension2(10, 11);
        }

        if (f16b9 && Resolution.NTSC_D1.equals(resolution)) {
            return new Dimension2(40, 33);
        }

        if (f4b3 && Resolution.PAL_D1.equals(resolution)) {
            return new Dimension2(59, 54);
        }

        if (f16b9 && Resolution.PAL_D1.equals(resolution)) {
            return new Dimension2(118, 81);
        }

        // Compares the raw fields instead of a Resolution constant, so any resolution with those
        // dimensions matches; resolution must be non-null by this point.
        if ((1280 == resolution.width && 1080 == resolution.height)) {
            return new Dimension2(3, 2);
        }

        if (Resolution.HD_960x720.equals(resolution) || Resolution.HDV_1080.equals(resolution)) {
            return new Dimension2(4, 3);
        }

        return new Dimension2(1, 1);
    }

    /**
     * Returns a newly allocated struct that the caller frees, or null when the size has no clean
     * aperture here.
     */
    private static PRCleanApertureDataRational cleanApertureFor(final Resolution resolution) {

        if (Resolution.NTSC_D1.equals(resolution)) {
            // Values are numerator and denominator pairs in the order width, height, horizontal
            // offset and vertical offset, as createFromArray reads them: here 704/1 by 480/1 with
            // zero offsets.
            return PRCleanApertureDataRational.createFromArray(new int[] {

            // @formatter:off
                    704, 1,
                    480, 1,
                    0,   1, // NTSC DV has a horizontal centered clean aperture
                    0,   1 });
            // @formatter:on

        } else if (Resolution.PAL_D1.equals(resolution)) {

            // The width is the rational 576*72/59 = 41472/59, about 702.9, kept as a fraction
            // instead of being rounded; the height is 576/1.
            return PRCleanApertureDataRational.createFromArray(new int[] {

            // @formatter:off
                    576*72, 59,
                    576, 1,
                    0, 1, // PAL DV has a horizontal centered clean aperture
                    0, 1 });
            // @formatter:on
        }

        return null;
    }

    /**
     * Java view of a native struct of four rationals; its accessors are native and take or return
     * PRRational views.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class PRCleanApertureDataRational extends Struct<PRCleanApertureDataRational> {

    	@SizeOf
    	private static native long SIZEOF();

    	/**
    	 * Read once at class initialisation from the native SIZEOF().
    	 */
    	public static final long SIZEOF = SIZEOF();

    	/**
    	 * Package-private constructor that wraps an existing native address.
    	 */
    	PRCleanApertureDataRational(final long base) {
    		super(base);
    	}

    	public native ProResFormatDescription.PRRational width();

    	public native void width(final ProResFormatDescription.PRRational rational);

    	public native ProResFormatDescription.PRRational height();

    	public native void height(final ProResFormatDescription.PRRational rational);

    	public native ProResFormatDescription.PRRational horizontalOffset();

    	public native void horizontalOffset(final ProResFormatDescription.PRRational rational);

    	public native ProResFormatDescription.PRRational verticalOffset();

    	public native void verticalOffset(final ProResFormatDescription.PRRational rational);

    	/**
    	 * The caller owns the returned struct and frees it with STDLib.freeStruct.
    	 */
    	public static PRCleanApertureDataRational createFromArray(final int[] values) {
    		// Anything but a non-null array of exactly eight ints throws IllegalArgumentException
    		// before any allocation.
    		Preconditions.checkArgument(values != null && values.length == 8);

    		final PRCleanApertureDataRational cleanAperture = STDLib.allocate(PRCleanApertureDataRational.class).get();

    		// These four rationals are temporaries: they are filled, handed to the setters and
    		// then freed in finally, even when a setter fails; only cleanAperture is returned.
    		final ProResFormatDescription.PRRational width = STDLib.allocate(ProResFormatDescription.PRRational.class).get();
    		final ProResFormatDescription.PRRational height = STDLib.allocate(ProResFormatDescription.PRRational.class).get();
    		final ProResFormatDescription.PRRational horizontalOffset = STDLib.allocate(ProResFormatDescription.PRRational.class).get();
    		final ProResFormatDescription.PRRational verticalOffset = STDLib.allocate(ProResFormatDescription.PRRational.class).get();

    		try {
    			width.numerator(values[0]);
    			width.denominator(values[1]);
    			height.numerator(values[2]);
    			height.denominator(values[3]);
    			horizontalOffset.numerator(values[4]);
    			horizontalOffset.denominator(values[5]);
    			verticalOffset.numerator(values[6]);
    			verticalOffset.denominator(values[7]);

    			cleanAperture.width(width);
    			cleanAperture.height(height);
    			cleanAperture.horizontalOffset(horizontalOffset);
    			cleanAperture.verticalOffset(verticalOffset);

    		} finally {
    			STDLib.freeStruct(width);
    			STDLib.freeStruct(height);
    			STDLib.freeStruct(horizontalOffset);
    			STDLib.freeStruct(verticalOffset);
    		}

    		return cleanAperture;
    	}
    }

    /**
     * Mirror of a native numerator and denominator pair of int32 values;
     * PRCleanApertureDataRational uses four of them.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class PRRational extends Struct<PRRational> {

    	@SizeOf
    	private static native long SIZEOF();

    	public static final long SIZEOF = SIZEOF();

    	PRRational(final long base) {
    		super(base);
    	}

    	public native int numerator();

    	public native void numerator(@NativeType(value = "int32_t") final int numerator);

    	public native int denominator();

    	public native void denominator(@NativeType(value = "int32_t") final int denominator);
    }

    /**
     * Mirror of the native width and height pair; createVideoFormatDescription allocates one,
     * fills it from the stream and frees it after the native call.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class PRVideoDimensions extends Struct<PRVideoDimensions> {

    	@SizeOf
    	private static native long SIZEOF();

    	public static final long SIZEOF = SIZEOF();

    	PRVideoDimensions(final long base) {
    		super(base);
    	}

    	public native int width();

    	public native void width(@NativeType(value = "int32_t") final int width);

    	public native int height();

    	public native void height(@NativeType(value = "int32_t") final int height);
    }

    /**
     * Typed handle for audio format descriptions; its private constructor keeps other Java classes
     * from building one directly.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class ProResAudioFormatDescriptionRef
    		extends
    			ProResFormatDescription.ProResFormatDescriptionRef<ProResAudioFormatDescriptionRef> {

    	private ProResAudioFormatDescriptionRef(final long nativeRef) {
    		super(nativeRef, ProResAudioFormatDescriptionRef.class);
    	}
    }

    /**
     * Native colour primaries constants; their numbers come from native value(), so code must use
     * value() and not ordinal().
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public enum ProResFormatDescriptionColorPrimaries
    		implements
    			IntEnum<ProResFormatDescriptionColorPrimaries> {

    	kProResFormatDescriptionColorPrimaries_ITU_R_709_2,
    	kProResFormatDescriptionColorPrimaries_EBU_3213,
    	kProResFormatDescriptionColorPrimaries_SMPTE_C,
    	kProResFormatDescriptionColorPrimaries_ITU_R_2020;

    	@Override
    	public native int value();

    	/**
    	 * Maps four model primaries, BT_709, BT470BG, SMPTE170M and BT2020, to native constants;
    	 * null and every other value return null, which the video path replaces with a default.
    	 */
    	public static ProResFormatDescriptionColorPrimaries fromColorPrimaries(final ColorPrimaries colorPrimaries) {

    		if (colorPrimaries == null) {
    			return null;
    		}

    		switch (colorPrimaries) {

    			case BT_709 :
    				return kProResFormatDescriptionColorPrimaries_ITU_R_709_2;

    			case BT470BG :
    				return kProResFormatDescriptionColorPrimaries_EBU_3213;

    			case SMPTE170M :
    				return kProResFormatDescriptionColorPrimaries_SMPTE_C;

    			case BT2020 :
    				return kProResFormatDescriptionColorPrimaries_ITU_R_2020;

    			default :
    				return null;
    		}
    	}

    	/**
    	 * Reverse lookup of a native number through JNI.enumFromValue over values().
    	 */
    	public static ProResFormatDescriptionColorPrimaries fromValue(final int value) {
    		return JNI.enumFromValue(value, values());
    	}
    }

    /**
     * Native field-order constants for interlaced video; their numbers come from native value().
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public enum ProResFormatDescriptionFieldDetail
    		implements IntEnum<ProResFormatDescriptionFieldDetail> {

    	kProResFormatDescriptionFieldDetail_Unknown,
    	kProResFormatDescriptionFieldDetail_SpatialFirstLineEarly,
    	kProResFormatDescriptionFieldDetail_SpatialFirstLineLate;

    	@Override
    	public native int value();

    	/**
    	 * Progressive, unlisted orders and a null scan type all map to Unknown.
    	 */
    	public static ProResFormatDescriptionFieldDetail fromScanType(final ScanType scanType) {

    		if (scanType == null) {
    			return kProResFormatDescriptionFieldDetail_Unknown;
    		}

    		switch (scanType) {

    			case PROGRESSIVE :
    				return kProResFormatDescriptionFieldDetail_Unknown;

    			// Top field first maps to SpatialFirstLineEarly and bottom field first to
    			// SpatialFirstLineLate.
    			case INTERLACED_TOP_FIELD_FIRST :
    				return kProResFormatDescriptionFieldDetail_SpatialFirstLineEarly;

    			case INTERLACED_BOTTOM_FIELD_FIRST :
    				return kProResFormatDescriptionFieldDetail_SpatialFirstLineLate;

    			default :
    				return kProResFormatDescriptionFieldDetail_Unknown;
    		}
    	}

    	public static ProResFormatDescriptionFieldDetail fromValue(final int value) {
    		return JNI.enumFromValue(value, values());
    	}
    }

    /**
     * Shared base for the audio, video and timecode handles; the self-typed parameter lets
     * TypedPointer carry the concrete class passed to the constructor.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class ProResFormatDescriptionRef<T extends ProResFormatDescriptionRef<T>>
    		extends
    			TypedPointer<T> {

    	ProResFormatDescriptionRef(final long nativeRef, final Class<T> javaClass) {
    		super(nativeRef, javaClass);
    	}
    }

    /**
     * Native transfer function constants; only three curves are available.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public enum ProResFormatDescriptionTransferFunction
    		implements
    			IntEnum<ProResFormatDescriptionTransferFunction> {

    	kProResFormatDescriptionTransferFunction_ITU_R_709_2,
    	kProResFormatDescriptionTransferFunction_SMPTE_ST_2084_PQ,
    	kProResFormatDescriptionTransferFunction_ARIB_STD_B67_HLG;

    	@Override
    	public native int value();

    	/**
    	 * Only SMPTE2084, BT2100_HLG and BT_709 map; null or any other ColorSpace returns null,
    	 * and the video path then uses ITU-R 709-2.
    	 */
    	public static ProResFormatDescriptionTransferFunction fromTransferCharacteristics(
    			final ColorSpace transferCharacteristics) {

    		if (transferCharacteristics == null) {
    			return null;
    		}

    		switch (transferCharacteristics) {

    			case SMPTE2084 :
    				return kProResFormatDescriptionTransferFunction_SMPTE_ST_2084_PQ;

    			case BT2100_HLG :
    				return kProResFormatDescriptionTransferFunction_ARIB_STD_B67_HLG;

    			case BT_709 :
    				return kProResFormatDescriptionTransferFunction_ITU_R_709_2;

    			default :
    				return null;
    		}
    	}

    	public static ProResFormatDescriptionTransferFunction fromValue(final int value) {
    		return JNI.enumFromValue(value, values());
    	}
    }

    /**
     * Native YCbCr matrix constants; their numbers come from native value().
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public enum ProResFormatDescriptionYCbCrMatrix
    		implements
    			IntEnum<ProResFormatDescriptionYCbCrMatrix> {

    	kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2,
    	kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4,
    	kProResFormatDescriptionYCbCrMatrix_ITU_R_2020;

    	@Override
    	public native int value();

    	/**
    	 * BT_709, SMPTE170M and BT2020_NON_CONSTANT map; null or any other matrix returns null,
    	 * and the video path then picks 709-2 or 601-4 by frame height.
    	 */
    	public static ProResFormatDescriptionYCbCrMatrix fromColorMatrix(final ColorMatrix colorMatrix) {

    		if (colorMatrix == null) {
    			return null;
    		}

    		switch (colorMatrix) {
    			case BT_709 :
    				return kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2;

    			case SMPTE170M :
    				return kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4;

    			case BT2020_NON_CONSTANT :
    				return kProResFormatDescriptionYCbCrMatrix_ITU_R_2020;

    			default :
    				return null;
    		}
    	}

    	public static ProResFormatDescriptionYCbCrMatrix fromValue(final int value) {
    		return JNI.enumFromValue(value, values());
    	}
    }

    /**
     * Timecode flag constants whose native values are ORed into the int16 flags argument of the
     * timecode creator.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public enum ProResTimecodeFlags
    		implements
    			IntEnum<ProResTimecodeFlags> {

    	kProResTimecodeFlag_DropFrame,
    	kProResTimecodeFlag_24HourMax,
    	kProResTimecodeFlag_NegTimesOK;

    	@Override
    	public native int value();

    	/**
    	 * Returns a bit mask, not an enum: each listed flag ORs in its native value, so order and
    	 * duplicates do not change the result. For example, TC_DROP_FRAME with TC_NEG_TIMES_OK
    	 * gives DropFrame.value() | NegTimesOK.value().
    	 */
    	public static int fromTimeCodeFlags(final TimecodeFlag... timecodeFlags) {

    		// A null or empty array yields 0, meaning no flags.
    		if (timecodeFlags == null || timecodeFlags.length == 0) {
    			return 0;
    		}

    		int flags = 0;

    		for (final TimecodeFlag timeCodeFlag : timecodeFlags) {

    			// A null element makes this switch throw NullPointerException; flags not listed
    			// here reach default and add nothing.
    			switch (timeCodeFlag) {
    				case TC_DROP_FRAME :
    					flags |= kProResTimecodeFlag_DropFrame.value();
    					break;

    				case TC_24_HOUR_MAX :
    					flags |= kProResTimecodeFlag_24HourMax.value();
    					break;

    				case TC_NEG_TIMES_OK :
    					flags |= kProResTimecodeFlag_NegTimesOK.value();
    					break;

    				default :
    					break;
    			}
    		}

    		// The mask is an int, while createTimecodeFormatDescription takes a short, so callers
    		// narrow it before passing it on.
    		return flags;
    	}

    	public static ProResTimecodeFlags fromValue(final int value) {
    		return JNI.enumFromValue(value, values());
    	}
    }

    /**
     * Typed handle for timecode format descriptions, created only through its private constructor.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class ProResTimecodeFormatDescriptionRef
    		extends
    			ProResFormatDescription.ProResFormatDescriptionRef<ProResTimecodeFormatDescriptionRef> {

    	private ProResTimecodeFormatDescriptionRef(final long nativeRef) {
    		super(nativeRef, ProResTimecodeFormatDescriptionRef.class);
    	}

    }

    /**
     * Typed handle for video format descriptions, created only through its private constructor.
     */
    @NativeHeader(value = "ProResFormatDescription.h")
    public static class ProResVideoFormatDescriptionRef
    		extends
    			ProResFormatDescription.ProResFormatDescriptionRef<ProResVideoFormatDescriptionRef> {

    	private ProResVideoFormatDescriptionRef(final long nativeRef) {
    		super(nativeRef, ProResVideoFormatDescriptionRef.class);
    	}

    }
}
