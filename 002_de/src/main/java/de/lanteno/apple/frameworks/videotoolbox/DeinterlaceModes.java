package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

/**
 * Values for DecompressionProperties.deinterlaceMode. Per the note on that key, they only take
 * effect when the field mode is bothFields or deinterlaceFields.
 */
public interface DeinterlaceModes {
    /*
     * Produces a half-height deinterlaced image.
     * <br/>
     * Expects: CFString
     */
    LazyGlobal<CFString> verticalFilter = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_DeinterlaceMode_VerticalFilter", CFString.class);

    /*
     * Produces a full-height deinterlaced image by using results from previous frames.
     * <br/>
     * Expects: CFString
     */
    LazyGlobal<CFString> temporal = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_DeinterlaceMode_Temporal", CFString.class);
}
