/*
 * Exposes VideoToolbox string constants as Java fields of type CFStringRef, each filled once when
 * the class is initialized. The static block loads the native libraries first. Then each public
 * final field's initializer calls its own private, no-argument native accessor and keeps the
 * returned reference, so callers read the fields and never reach the accessors. Field initializers
 * run top to bottom in textual order, while an accessor's declaration position does not matter,
 * which is why one accessor can sit at the very end of the class. If any accessor throws during
 * initialization, the class fails to initialize and none of its fields can be used.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.PlatformTarget;

/**
 * A collection of VTDecompression property values.
 */
@NativeLibrary("AppleFrameworks")
@PlatformTarget("VideoToolbox/VTDecompressionSession.h")
public class VTDecompressionProperties extends Library {
    static {
        // This block comes before every field initializer in the text, and Java runs static
        // initializers in textual order. That ensures the libraries are loaded before the first
        // native accessor below is invoked; a field placed above this block would call its native
        // method before loading.
        loadLibraries(VTDecompressionProperties.class);
    }

    /**
     * @see VTDecompressionPropertyKey_PixelBufferPool
     */
    public static final CFStringRef pixelBufferPool = kVTDecompressionPropertyKey_PixelBufferPool();
    /**
     * Backs pixelBufferPool; private, so the public field is the only way other code obtains this
     * value.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_PixelBufferPool();

    /**
     * @see VTDecompressionPropertyKey_PixelBufferPoolIsShared
     */
    public static final CFStringRef pixelBufferPoolIsShared = kVTDecompressionPropertyKey_PixelBufferPoolIsShared();
    /**
     * Like every accessor here it takes no arguments, and its CFStringRef result is stored
     * unchanged in pixelBufferPoolIsShared.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_PixelBufferPoolIsShared();

    /**
     * @see VTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount
     */
    public static final CFStringRef outputPoolRequestedMinimumBufferCount = kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount();
    /**
     * Backs outputPoolRequestedMinimumBufferCount; after class initialization this native function
     * is not called again, because the final field holds its result.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount();

    /**
     * @see VTDecompressionPropertyKey_NumberOfFramesBeingDecoded
     */
    public static final CFStringRef numberOfFramesBeingDecoded = kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded();
    /**
     * Backs numberOfFramesBeingDecoded; invoked exactly once, from the field initializer directly
     * above.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded();

    /**
     * @see VTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded
     */
    public static final CFStringRef minOutputPresentationTimeStampOfFramesBeingDecoded = kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded();
    /**
     * Backs minOutputPresentationTimeStampOfFramesBeingDecoded; runs right after the previous
     * field is set, following textual order.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded();

    /**
     * @see VTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded
     */
    public static final CFStringRef maxOutputPresentationTimeStampOfFramesBeingDecoded = kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded();
    /**
     * Backs maxOutputPresentationTimeStampOfFramesBeingDecoded, the counterpart of the min
     * accessor above.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded();

    /**
     * @see VTDecompressionPropertyKey_ContentHasInterframeDependencies
     */
    public static final CFStringRef contentHasInterframeDependencies = kVTDecompressionPropertyKey_ContentHasInterframeDependencies();
    /**
     * Backs contentHasInterframeDependencies; a throw here would abort initialization of every
     * field that follows it.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_ContentHasInterframeDependencies();

    /**
     * @see VTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder
     */
    public static final CFStringRef enableHardwareAcceleratedVideoDecoder = kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder();
    /**
     * The accessor name carries the VTVideoDecoderSpecification prefix instead of
     * VTDecompressionPropertyKey, yet it is loaded through the same class initialization as the
     * others.
     */
    @NativeFunction
    private native static CFStringRef kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder();

    /**
     * @see VTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder
     */
    public static final CFStringRef requireHardwareAcceleratedVideoDecoder = kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder();
    /**
     * Backs requireHardwareAcceleratedVideoDecoder, the second
     * VTVideoDecoderSpecification-prefixed accessor.
     */
    @NativeFunction
    private native static CFStringRef kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder();

    /**
     * @see VTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder
     */
    public static final CFStringRef usingHardwareAcceleratedVideoDecoder = kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder();
    /**
     * Back to the VTDecompressionPropertyKey prefix; backs usingHardwareAcceleratedVideoDecoder.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder();

    /**
     * @see VTDecompressionPropertyKey_ThreadCount
     */
    public static final CFStringRef threadCount = kVTDecompressionPropertyKey_ThreadCount();
    /**
     * Backs threadCount; the Java field type is CFStringRef, not a number, since the accessor
     * returns a string reference.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_ThreadCount();

    /**
     * @see VTDecompressionPropertyKey_FieldMode
     */
    public static final CFStringRef fieldMode = kVTDecompressionPropertyKey_FieldMode();
    /**
     * Backs fieldMode; the five accessors after it share the VTDecompressionProperty_FieldMode_
     * prefix.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_FieldMode();

    /**
     * @see VTDecompressionProperty_FieldMode_BothFields
     */
    public static final CFStringRef fieldModeBothFields = kVTDecompressionProperty_FieldMode_BothFields();
    /**
     * Backs fieldModeBothFields; the field name joins the prefix and suffix without underscores.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_FieldMode_BothFields();

    /**
     * @see VTDecompressionProperty_FieldMode_TopFieldOnly
     */
    public static final CFStringRef fieldModeTopFieldOnly = kVTDecompressionProperty_FieldMode_TopFieldOnly();
    /**
     * Backs fieldModeTopFieldOnly.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_FieldMode_TopFieldOnly();

    /**
     * @see VTDecompressionProperty_FieldMode_BottomFieldOnly
     */
    public static final CFStringRef fieldModeBottomFieldOnly = kVTDecompressionProperty_FieldMode_BottomFieldOnly();
    /**
     * Backs fieldModeBottomFieldOnly.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_FieldMode_BottomFieldOnly();

    /**
     * @see VTDecompressionProperty_FieldMode_SingleField
     */
    public static final CFStringRef fieldModeSingleField = kVTDecompressionProperty_FieldMode_SingleField();
    /**
     * Backs fieldModeSingleField.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_FieldMode_SingleField();

    /**
     * @see VTDecompressionProperty_FieldMode_DeinterlaceFields
     */
    public static final CFStringRef fieldModeDeinterlaceFields = kVTDecompressionProperty_FieldMode_DeinterlaceFields();
    /**
     * Backs fieldModeDeinterlaceFields, the last of the FieldMode_ group.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_FieldMode_DeinterlaceFields();

    /**
     * @see VTDecompressionPropertyKey_DeinterlaceMode
     */
    public static final CFStringRef deinterlaceMode = kVTDecompressionPropertyKey_DeinterlaceMode();
    /**
     * Backs deinterlaceMode; the two accessors after it share the DeinterlaceMode_ prefix.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_DeinterlaceMode();

    /**
     * @see VTDecompressionProperty_DeinterlaceMode_VerticalFilter
     */
    public static final CFStringRef deinterlaceModeVerticalFilter = kVTDecompressionProperty_DeinterlaceMode_VerticalFilter();
    /**
     * Backs deinterlaceModeVerticalFilter.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_DeinterlaceMode_VerticalFilter();

    /**
     * @see VTDecompressionProperty_DeinterlaceMode_Temporal
     */
    public static final CFStringRef deinterlaceModeTemporal = kVTDecompressionProperty_DeinterlaceMode_Temporal();
    /**
     * Backs deinterlaceModeTemporal.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_DeinterlaceMode_Temporal();

    /**
     * @see VTDecompressionPropertyKey_ReducedResolutionDecode
     */
    public static final CFStringRef reducedResolutionDecode = kVTDecompressionPropertyKey_ReducedResolutionDecode();
    /**
     * Backs reducedResolutionDecode; the next two accessors use the VTDecompressionResolutionKey
     * prefix.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_ReducedResolutionDecode();

    /**
     * @see VTDecompressionResolutionKey_Width
     */
    public static final CFStringRef resolutionKeyWidth = kVTDecompressionResolutionKey_Width();
    /**
     * Backs resolutionKeyWidth, whose field name keeps the ResolutionKey part of the native name.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionResolutionKey_Width();

    /**
     * @see VTDecompressionResolutionKey_Height
     */
    public static final CFStringRef resolutionKeyHeight = kVTDecompressionResolutionKey_Height();
    /**
     * Backs resolutionKeyHeight, paired with the width accessor above.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionResolutionKey_Height();

    /**
     * @see VTDecompressionPropertyKey_ReducedCoefficientDecode
     */
    public static final CFStringRef reducedCoefficientDecode = kVTDecompressionPropertyKey_ReducedCoefficientDecode();
    /**
     * Backs reducedCoefficientDecode.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_ReducedCoefficientDecode();

    /**
     * @see VTDecompressionPropertyKey_ReducedFrameDelivery
     */
    public static final CFStringRef reducedFrameDelivery = kVTDecompressionPropertyKey_ReducedFrameDelivery();
    /**
     * Backs reducedFrameDelivery.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_ReducedFrameDelivery();

    /**
     * @see VTDecompressionPropertyKey_OnlyTheseFrames
     */
    public static final CFStringRef onlyTheseFrames = kVTDecompressionPropertyKey_OnlyTheseFrames();
    /**
     * Backs onlyTheseFrames; the four accessors after it share the OnlyTheseFrames_ prefix.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_OnlyTheseFrames();

    /**
     * @see VTDecompressionProperty_OnlyTheseFrames_AllFrames
     */
    public static final CFStringRef onlyTheseFramesAllFrames = kVTDecompressionProperty_OnlyTheseFrames_AllFrames();
    /**
     * Backs onlyTheseFramesAllFrames.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_OnlyTheseFrames_AllFrames();

    /**
     * @see VTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames
     */
    public static final CFStringRef onlyTheseFramesNonDroppableFrames = kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames();
    /**
     * Backs onlyTheseFramesNonDroppableFrames.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames();

    /**
     * @see VTDecompressionProperty_OnlyTheseFrames_IFrames
     */
    public static final CFStringRef onlyTheseFramesIFrames = kVTDecompressionProperty_OnlyTheseFrames_IFrames();
    /**
     * Backs onlyTheseFramesIFrames.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_OnlyTheseFrames_IFrames();

    /**
     * @see VTDecompressionProperty_OnlyTheseFrames_KeyFrames
     */
    public static final CFStringRef onlyTheseFramesKeyFrames = kVTDecompressionProperty_OnlyTheseFrames_KeyFrames();
    /**
     * Backs onlyTheseFramesKeyFrames. The field initialized next, suggestedQualityOfServiceTiers,
     * calls an accessor declared at the class's end; Java allows this because method declaration
     * order has no effect.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionProperty_OnlyTheseFrames_KeyFrames();

    /**
     * @see VTDecompressionPropertyKey_SuggestedQualityOfServiceTiers
     */
    public static final CFStringRef suggestedQualityOfServiceTiers = kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers();

    /**
     * @see VTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality
     */
    public static final CFStringRef supportedPixelFormatsOrderedByQuality = kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality();
    /**
     * Backs supportedPixelFormatsOrderedByQuality; its field is initialized after
     * suggestedQualityOfServiceTiers, following text order.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality();

    /**
     * @see VTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance
     */
    public static final CFStringRef supportedPixelFormatsOrderedByPerformance = kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance();
    /**
     * Backs supportedPixelFormatsOrderedByPerformance.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance();

    /**
     * @see VTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport
     */
    public static final CFStringRef pixelFormatsWithReducedResolutionSupport = kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport();
    /**
     * Backs pixelFormatsWithReducedResolutionSupport.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport();

    /**
     * @see VTDecompressionPropertyKey_PixelTransferProperties
     */
    public static final CFStringRef pixelTransferProperties = kVTDecompressionPropertyKey_PixelTransferProperties();
    /**
     * Backs pixelTransferProperties, the last field initialized; the accessor declared after it
     * was already used earlier by suggestedQualityOfServiceTiers.
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_PixelTransferProperties();

    /**
     * @see VTDecompressionPropertyKey_SuggestedQualityOfServiceTiers
     */
    @NativeFunction
    private native static CFStringRef kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers();
}
