package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

/**
 * Values for DecompressionProperties.fieldMode. Only bothFields and deinterlaceFields let
 * DecompressionProperties.deinterlaceMode have an effect. The other three deliver single fields,
 * so a deinterlace mode set alongside them does nothing.
 */
public interface FieldModes {
    /*
     * All fields will be decoded.
     */
    LazyGlobal<CFString> bothFields = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_FieldMode_BothFields", CFString.class);

    /*
     * Only the top field will be decoded.
     */
    LazyGlobal<CFString> topFieldOnly = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_FieldMode_TopFieldOnly", CFString.class);

    /*
     * Only the bottom field will be decoded.
     */
    LazyGlobal<CFString> bottomFieldOnly = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_FieldMode_BottomFieldOnly", CFString.class);

    /*
     * Only one field per frame will be decoded.
     */
    LazyGlobal<CFString> singleField = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_FieldMode_SingleField", CFString.class);

    /*
     * All fields will be decoded, and blended during the decoding pass to produce a deinterlaced image.
     */
    LazyGlobal<CFString> deinterlaceFields = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_FieldMode_DeinterlaceFields", CFString.class);
}
