/*
 * Exposes VideoToolbox decompression constants as typed handles, each built by GlobalVariable.of
 * from the library name "VideoToolbox", an exported symbol name and the CFString type. The
 * top-level static fields are decompression-session property keys. The nested interfaces hold
 * resolution keys, decoder-specification keys and the string values accepted by the field-mode,
 * deinterlace-mode and frame-selection properties. Nothing here holds mutable state, so callers
 * only read the constants.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.util.GlobalVariable;
import de.lanteno.apple.frameworks.corefoundation.CFString;

/**
 * Every member is a static constant, so the class serves as a namespace and is used without
 * creating instances.
 */
public class DecompressionPropertyKeys {

    /**
     * The second argument to GlobalVariable.of must spell the exported symbol exactly. It is the
     * only link between the Java field and the native constant, so renaming the Java field is
     * harmless, but editing the string changes which symbol is bound.
     */
    public static final GlobalVariable<CFString> PixelBufferPool = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_PixelBufferPool", CFString.class);
    public static final GlobalVariable<CFString> PixelBufferPoolIsShared = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_PixelBufferPoolIsShared", CFString.class);
    public static final GlobalVariable<CFString> OutputPoolRequestedMinimumBufferCount = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount", CFString.class);
    public static final GlobalVariable<CFString> NumberOfFramesBeingDecoded = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded", CFString.class);
    public static final GlobalVariable<CFString> MinOutputPresentationTimeStampOfFramesBeingDecoded = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded", CFString.class);
    public static final GlobalVariable<CFString> MaxOutputPresentationTimeStampOfFramesBeingDecoded = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded", CFString.class);
    public static final GlobalVariable<CFString> ContentHasInterframeDependencies = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_ContentHasInterframeDependencies", CFString.class);
    public static final GlobalVariable<CFString> UsingHardwareAcceleratedVideoDecoder = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder", CFString.class);
    public static final GlobalVariable<CFString> ThreadCount = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_ThreadCount", CFString.class);
    public static final GlobalVariable<CFString> FieldMode = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_FieldMode", CFString.class);
    public static final GlobalVariable<CFString> DeinterlaceMode = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_DeinterlaceMode", CFString.class);
    public static final GlobalVariable<CFString> ReducedResolutionDecode = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_ReducedResolutionDecode", CFString.class);
    public static final GlobalVariable<CFString> ReducedCoefficientDecode = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_ReducedCoefficientDecode", CFString.class);
    public static final GlobalVariable<CFString> ReducedFrameDelivery = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_ReducedFrameDelivery", CFString.class);
    public static final GlobalVariable<CFString> OnlyTheseFrames = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_OnlyTheseFrames", CFString.class);
    public static final GlobalVariable<CFString> SuggestedQualityOfServiceTiers = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers", CFString.class);
    public static final GlobalVariable<CFString> SupportedPixelFormatsOrderedByQuality = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality", CFString.class);
    public static final GlobalVariable<CFString> SupportedPixelFormatsOrderedByPerformance = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance", CFString.class);
    public static final GlobalVariable<CFString> PixelFormatsWithReducedResolutionSupport = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport", CFString.class);
    public static final GlobalVariable<CFString> PixelTransferProperties = GlobalVariable.of("VideoToolbox", "kVTDecompressionPropertyKey_PixelTransferProperties", CFString.class);

    /**
     * Fields declared in an interface are implicitly public, static and final. These nested groups
     * therefore behave exactly like the class's own static constants, just under a narrower name.
     */
    public interface ResolutionKeys {
        GlobalVariable<CFString> Width = GlobalVariable.of("VideoToolbox", "kVTDecompressionResolutionKey_Width", CFString.class);
        GlobalVariable<CFString> Height = GlobalVariable.of("VideoToolbox", "kVTDecompressionResolutionKey_Height", CFString.class);
    }

    /**
     * These symbols use the kVTVideoDecoderSpecification_ prefix rather than the
     * decompression-property prefix. They are keys for a decoder specification, not for the
     * session properties listed above.
     */
    public interface DecoderSpecificationKeys {
        GlobalVariable<CFString> EnableHardwareAcceleratedVideoDecoder = GlobalVariable.of("VideoToolbox", "kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder", CFString.class);
        GlobalVariable<CFString> RequireHardwareAcceleratedVideoDecoder = GlobalVariable.of("VideoToolbox", "kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder", CFString.class);
    }

    /**
     * Values for the FieldMode property key, following VideoToolbox's naming of
     * kVTDecompressionProperty_FieldMode_ followed by the value name.
     */
    public interface FieldModeValues {
        GlobalVariable<CFString> BothFields = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_FieldMode_BothFields", CFString.class);
        GlobalVariable<CFString> TopFieldOnly = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_FieldMode_TopFieldOnly", CFString.class);
        GlobalVariable<CFString> BottomFieldOnly = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_FieldMode_BottomFieldOnly", CFString.class);
        GlobalVariable<CFString> SingleField = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_FieldMode_SingleField", CFString.class);
        GlobalVariable<CFString> DeinterlaceFields = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_FieldMode_DeinterlaceFields", CFString.class);
    }

    /**
     * Values for the DeinterlaceMode property key, named by the same pattern as the field-mode
     * values.
     */
    public interface DeinterlaceModeValues {
        GlobalVariable<CFString> VerticalFilter = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_DeinterlaceMode_VerticalFilter", CFString.class);
        GlobalVariable<CFString> Temporal = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_DeinterlaceMode_Temporal", CFString.class);
    }

    /**
     * Values for the OnlyTheseFrames property key, which selects which subset of frames the
     * decoder delivers.
     */
    public interface OnlyTheseFramesValues {
        GlobalVariable<CFString> AllFrames = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_AllFrames", CFString.class);
        GlobalVariable<CFString> NonDroppableFrames = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames", CFString.class);
        GlobalVariable<CFString> IFrames = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_IFrames", CFString.class);
        GlobalVariable<CFString> KeyFrames = GlobalVariable.of("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_KeyFrames", CFString.class);
    }
    
}
