/*
 * Exposes VideoToolbox decompression property keys, and the values some of them accept, as
 * CFStringRef constants. They are used with VTSession's property calls and in
 * decoder-specification dictionaries. Each key is reached through a private native accessor marked
 * @Constant, and a public static final field captures that accessor's result once, during class
 * initialization. Java runs static initializers in textual order, so the Library.register block
 * above the fields runs before any accessor is called. Callers use the public fields, whose names
 * drop the kVT prefixes.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTDecompressionSession.h")
public class VTDecompressionProperties extends Library {

	static {
		// This block must stay above the field initializers so that registration comes before the
		// first native accessor call; if it were moved below them, the accessors would run on a
		// class that is not yet registered.
		Library.register(VTDecompressionProperties.class);
	}

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_PixelBufferPool();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_PixelBufferPoolIsShared();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_ContentHasInterframeDependencies();

	/**
	 * These two come from the decoder-specification namespace. They belong in the
	 * decoderSpecification dictionary passed to VTDecompressionSessionCreate_b, not in a
	 * VTSessionSetProperty call.
	 */
	@Constant
	private native static CFString.CFStringRef kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder();

	@Constant
	private native static CFString.CFStringRef kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_ThreadCount();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_FieldMode();

	/**
	 * These five are values for the FieldMode key, not keys themselves.
	 */
	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_FieldMode_BothFields();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_FieldMode_TopFieldOnly();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_FieldMode_BottomFieldOnly();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_FieldMode_SingleField();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_FieldMode_DeinterlaceFields();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_DeinterlaceMode();

	/**
	 * Values accepted by the DeinterlaceMode key.
	 */
	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_DeinterlaceMode_VerticalFilter();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_DeinterlaceMode_Temporal();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_ReducedResolutionDecode();

	/**
	 * The width and height keys go inside the dictionary given as the ReducedResolutionDecode
	 * value, not on the session directly.
	 */
	@Constant
	private native static CFString.CFStringRef kVTDecompressionResolutionKey_Width();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionResolutionKey_Height();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_ReducedCoefficientDecode();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_ReducedFrameDelivery();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_OnlyTheseFrames();

	/**
	 * Values accepted by the OnlyTheseFrames key.
	 */
	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_OnlyTheseFrames_AllFrames();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_OnlyTheseFrames_IFrames();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionProperty_OnlyTheseFrames_KeyFrames();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_PixelTransferProperties();

	@Constant
	private native static CFString.CFStringRef kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers();

	/**
	 * Each field is initialized once per class load, in declaration order. If any accessor throws,
	 * class initialization fails and every field of this class becomes unusable for the rest of
	 * the run.
	 */
	public final static CFString.CFStringRef PixelBufferPool = kVTDecompressionPropertyKey_PixelBufferPool();
	public final static CFString.CFStringRef PixelBufferPoolIsShared = kVTDecompressionPropertyKey_PixelBufferPoolIsShared();
	public final static CFString.CFStringRef OutputPoolRequestedMinimumBufferCount = kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount();
	/**
	 * This status key and the two timestamp keys below are read-only and are meant for
	 * VTSessionCopyProperty.
	 */
	public final static CFString.CFStringRef NumberOfFramesBeingDecoded = kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded();
	/**
	 * The field names shorten the native keys; MinOutputPresentationTimeStamp and
	 * MaxOutputPresentationTimeStamp map to the keys ending in OfFramesBeingDecoded.
	 */
	public final static CFString.CFStringRef MinOutputPresentationTimeStamp = kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded();
	public final static CFString.CFStringRef MaxOutputPresentationTimeStamp = kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded();
	public final static CFString.CFStringRef ContentHasInterframeDependencies = kVTDecompressionPropertyKey_ContentHasInterframeDependencies();
	public final static CFString.CFStringRef EnableHardwareAcceleratedVideoDecoder = kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder();
	public final static CFString.CFStringRef RequireHardwareAcceleratedVideoDecoder = kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder();
	/**
	 * Unlike the two decoder-specification fields above, this is a session property, read after
	 * creation to learn whether hardware decoding is actually in use.
	 */
	public final static CFString.CFStringRef UsingHardwareAcceleratedVideoDecoder = kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder();
	public final static CFString.CFStringRef ThreadCount = kVTDecompressionPropertyKey_ThreadCount();
	public final static CFString.CFStringRef FieldMode = kVTDecompressionPropertyKey_FieldMode();
	/**
	 * The FieldMode values follow their key, and the DeinterlaceMode values below follow the same
	 * key-then-values layout.
	 */
	public final static CFString.CFStringRef FieldModeBothFields = kVTDecompressionProperty_FieldMode_BothFields();
	public final static CFString.CFStringRef FieldModeTopFieldOnly = kVTDecompressionProperty_FieldMode_TopFieldOnly();
	public final static CFString.CFStringRef FieldModeBottomFieldOnly = kVTDecompressionProperty_FieldMode_BottomFieldOnly();
	public final static CFString.CFStringRef FieldModeSingleField = kVTDecompressionProperty_FieldMode_SingleField();
	public final static CFString.CFStringRef FieldModeDeinterlaceFields = kVTDecompressionProperty_FieldMode_DeinterlaceFields();
	public final static CFString.CFStringRef DeinterlaceMode = kVTDecompressionPropertyKey_DeinterlaceMode();
	public final static CFString.CFStringRef DeinterlaceModeVerticalFilter = kVTDecompressionProperty_DeinterlaceMode_VerticalFilter();
	public final static CFString.CFStringRef DeinterlaceModeTemporal = kVTDecompressionProperty_DeinterlaceMode_Temporal();
	public final static CFString.CFStringRef ReducedResolutionDecode = kVTDecompressionPropertyKey_ReducedResolutionDecode();
	/**
	 * These are keys within the ReducedResolutionDecode dictionary, not standalone session
	 * properties.
	 */
	public final static CFString.CFStringRef ResolutionKeyWidth = kVTDecompressionResolutionKey_Width();
	public final static CFString.CFStringRef ResolutionKeyHeight = kVTDecompressionResolutionKey_Height();
	public final static CFString.CFStringRef ReducedCoefficientDecode = kVTDecompressionPropertyKey_ReducedCoefficientDecode();
	public final static CFString.CFStringRef ReducedFrameDelivery = kVTDecompressionPropertyKey_ReducedFrameDelivery();
	public final static CFString.CFStringRef OnlyTheseFrames = kVTDecompressionPropertyKey_OnlyTheseFrames();
	public final static CFString.CFStringRef OnlyTheseFramesAllFrames = kVTDecompressionProperty_OnlyTheseFrames_AllFrames();
	public final static CFString.CFStringRef OnlyTheseFramesNonDroppableFrames = kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames();
	public final static CFString.CFStringRef OnlyTheseFramesIFrames = kVTDecompressionProperty_OnlyTheseFrames_IFrames();
	public final static CFString.CFStringRef OnlyTheseFramesKeyFrames = kVTDecompressionProperty_OnlyTheseFrames_KeyFrames();
	/**
	 * The field order here differs from the accessor order, and initialization follows the field
	 * list, so this accessor runs before the three pixel-format accessors.
	 */
	public final static CFString.CFStringRef SuggestedQualityOfServiceTiers = kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers();
	/**
	 * Read through VTSessionCopyProperty; under the Copy rule, the caller owns the value that
	 * comes back.
	 */
	public final static CFString.CFStringRef SupportedPixelFormatsOrderedByQuality = kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality();
	public final static CFString.CFStringRef SupportedPixelFormatsOrderedByPerformance = kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance();
	public final static CFString.CFStringRef PixelFormatsWithReducedResolutionSupport = kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport();
	public final static CFString.CFStringRef PixelTransferProperties = kVTDecompressionPropertyKey_PixelTransferProperties();
}
