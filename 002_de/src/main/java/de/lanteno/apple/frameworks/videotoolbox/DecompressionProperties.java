package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

/**
 * Keys for VideoToolbox decompression session properties, each a LazyGlobal of CFString built from
 * the VideoToolbox symbol named in its second argument. Several field names are shortened or
 * reworded rather than copied, for example outputPoolMinimumBufferCount for
 * OutputPoolRequestedMinimumBufferCount and framesBeingDecodedCount for
 * NumberOfFramesBeingDecoded. Match a field to its native key by the symbol string, not by the
 * Java name.
 */
public class DecompressionProperties {

    /**
     * The pixel buffer pool used for the decoder output.
     */
    public static final LazyGlobal<CFString> pixelBufferPool = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_PixelBufferPool", CFString.class);

    /**
     * Whether the pixel buffer pool is shared.
     * <br/>
     * Value is CFBoolean.
     */
    public static final LazyGlobal<CFString> pixelBufferPoolIsShared = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_PixelBufferPoolIsShared", CFString.class);

    /**
     * Minimum capacity of the decoder's output pool. Recommended.
     * <br/>
     * Expects: CFNumber.
     */
    public static final LazyGlobal<CFString> outputPoolMinimumBufferCount = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_OutputPoolRequestedMinimumBufferCount", CFString.class);

    /**
     * Number of frames currently being decoded. Recommended.
     * <br/>
     * Value is CFNumber.
     */
    public static final LazyGlobal<CFString> framesBeingDecodedCount = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_NumberOfFramesBeingDecoded", CFString.class);

    /**
     * Minimum presentation timestamp from among frames being decoded, or kCMTimeInvalid if no such timestamps are available. Recommended.
     * <br/>
     * Value is CFDictionary with CMTime keys.
     */
    public static final LazyGlobal<CFString> minOutputPresentationTimeStamp = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_MinOutputPresentationTimeStampOfFramesBeingDecoded", CFString.class);

    /**
     * Maximum presentation timestamp from among frames being decoded, or kCMTimeInvalid if no such timestamps are available. Recommended.
     * <br/>
     * Value is CFDictionary with CMTime keys.
     */
    public static final LazyGlobal<CFString> maxOutputPresentationTimeStamp = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_MaxOutputPresentationTimeStampOfFramesBeingDecoded", CFString.class);

    /**
     * Indicates whether the video stream has interframe dependencies. Recommended.
     * <br/>
     * Value is CFBoolean.
     */
    public static final LazyGlobal<CFString> contentHasInterframeDependencies = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_ContentHasInterframeDependencies", CFString.class);

    /**
     * Indicates whether the decoder is making use of hardware acceleration. Recommended.
     * <br/>
     * Value is CFBoolean.
     */
    public static final LazyGlobal<CFString> usingHardwareAcceleratedDecoder = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_UsingHardwareAcceleratedVideoDecoder", CFString.class);

    /**
     * The number of threads the decompression session should use.
     * <br/>
     * Expects: CFNumber.
     */
    public static final LazyGlobal<CFString> threadCount = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_ThreadCount", CFString.class);

    /**
     * The field mode to specify which field or fields of interlaced frames the video decoder should deliver.
     * <br/>
     * Expects: CFString, see {@link FieldModes}
     */
    public static final LazyGlobal<CFString> fieldMode = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_FieldMode", CFString.class);

    /**
     * The field mode should be set to BothFields or DeinterlaceFields for this property to have any effect.
     * <br/>
     * Expects: CFString, see {@link DeinterlaceModes}
     */
    public static final LazyGlobal<CFString> deinterlaceMode = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_DeinterlaceMode", CFString.class);

    /**
     * Indicate the video decoder should decode the video at a lower resolution (perhaps at reduced frame rate).
     * <br/>
     * Expects: CFDictionary, see {@link ResolutionKeys}
     */
    public static final LazyGlobal<CFString> reducedResolutionDecode = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_ReducedResolutionDecode", CFString.class);

    /**
     * Indicates the video decoder should decode only a reduced number of coefficients, which results in lower quality video.
     * <br/>
     * Expects: CFBoolean
     */
    public static final LazyGlobal<CFString> reducedCoefficientDecode = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_ReducedCoefficientDecode", CFString.class);

    /**
     * Indicates whether or not the video decoder will drop frames, in order to reduce decode processing cost.
     * <br/>
     * Expects: CFBoolean
     */
    public static final LazyGlobal<CFString> reducedFrameDelivery = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_ReducedFrameDelivery", CFString.class);

    /**
     * The types of frames for which the video decoder should deliver output.
     * <br/>
     * Expects: CFString, see {@link OnlyTheseFramesModes}
     */
    public static final LazyGlobal<CFString> onlyTheseFrames = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_OnlyTheseFrames", CFString.class);

    /**
     * Unlike the keys above, this key and the three after it carry no description or value type
     * here, so the symbol string is the only reference to the native key.
     */
    public static final LazyGlobal<CFString> suggestedQualityOfServiceTiers = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_SuggestedQualityOfServiceTiers", CFString.class);

    /**
     * Quality order and performance order are two separate native keys, not one key with an
     * ordering option. Keep both fields when adding or renaming keys.
     */
    public static final LazyGlobal<CFString> supportedPixelFormatsOrderedByQuality = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByQuality", CFString.class);

    public static final LazyGlobal<CFString> supportedPixelFormatsOrderedByPerformance = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_SupportedPixelFormatsOrderedByPerformance", CFString.class);

    public static final LazyGlobal<CFString> pixelFormatsWithReducedResolutionSupport = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_PixelFormatsWithReducedResolutionSupport", CFString.class);

    /**
     * Specifies pixel transfer properties used by primary decoder output.
     * <br/>
     * Expects: CFDictionary, see VTPixelTransferProperties.h
     */
    public static final LazyGlobal<CFString> pixelTransferProperties = LazyGlobal.create("VideoToolbox", "kVTDecompressionPropertyKey_PixelTransferProperties", CFString.class);

}
