package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

/**
 * Keys for the decoder specification dictionary supplied when a session is created. They are not
 * session properties like those in DecompressionProperties.
 */
public interface DecoderSpecificationKeys {
    /**
     * Whether to use hardware acceleration. If not present, hardware acceleration is enabled.
     * <br/>
     * Value is CFBoolean.
     */
    LazyGlobal<CFString> enableHardwareAcceleratedDecoder = LazyGlobal.create("VideoToolbox", "kVTVideoDecoderSpecification_EnableHardwareAcceleratedVideoDecoder", CFString.class);

    /**
     * Whether to ensure hardware acceleration. If set, fails if hardware acceleration is not available.
     * <br/>
     * Value is CFBoolean.
     */
    LazyGlobal<CFString> requireHardwareAcceleratedDecoder = LazyGlobal.create("VideoToolbox", "kVTVideoDecoderSpecification_RequireHardwareAcceleratedVideoDecoder", CFString.class);
}
