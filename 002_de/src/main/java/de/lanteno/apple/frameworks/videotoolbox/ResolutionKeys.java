/*
 * Two lazily looked-up VideoToolbox CFString keys, width and height, which the
 * reducedResolutionDecode property in DecompressionProperties names for its dictionary.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

public interface ResolutionKeys {
    LazyGlobal<CFString> width = LazyGlobal.create("VideoToolbox", "kVTDecompressionResolutionKey_Width", CFString.class);
    LazyGlobal<CFString> height = LazyGlobal.create("VideoToolbox", "kVTDecompressionResolutionKey_Height", CFString.class);
}
