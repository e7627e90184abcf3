package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.av.Dimension2;

/**
 * The fields of one sequence parameter set of an avcC box that {@link AVCC} decodes.
 */
public class AvcConfigEntry {

    byte profileIdc;
    byte levelIdc;
    int chromaFormatIdc;
    int picWidthInMbsMinus1;
    int picHeightInMapUnitsMinus1;
    int frameMbsOnlyFlag;
    int frameCropLeftOffset;
    int frameCropRightOffset;
    int frameCropTopOffset;
    int frameCropBottomOffset;

    /**
     * The picture size the parameter set describes: macroblocks of 16 pixels (map units cover two fields
     * when frame_mbs_only_flag is 0) less the cropping, whose units depend on the chroma format.
     */
    public Dimension2 parse() {
        int cropUnitX = 1;
        int cropUnitY = 2 - frameMbsOnlyFlag;
        if (chromaFormatIdc == 1 || chromaFormatIdc == 2) {
            cropUnitX = 2;
        }
        if (chromaFormatIdc == 1) {
            cropUnitY *= 2;
        }
        int width = (picWidthInMbsMinus1 + 1) * 16 - cropUnitX * (frameCropLeftOffset + frameCropRightOffset);
        int height = (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16
                - cropUnitY * (frameCropTopOffset + frameCropBottomOffset);
        return Dimension2.of(width, height);
    }
}
