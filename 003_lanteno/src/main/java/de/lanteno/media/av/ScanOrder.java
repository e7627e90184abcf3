/*
 * Lists scan orders, each carrying an interlaced flag and a top-field-first flag. fromScanType
 * converts a ScanType into one of these constants.
 */
package de.lanteno.media.av;

public enum ScanOrder {

    /**
     * topFieldFirst is true for both progressive constants, so that flag alone does not mark
     * interlaced content.
     */
    PROGRESSIVE(false, true),

    PROGRESSIVE_SEGMENTED_FRAME(false, true),

    TOP_FIELD_FIRST_SPATIAL(true, true),

    BOTTOM_FIELD_FIRST_SPATIAL(true, false),

    TOP_FIELD_FIRST_TEMPORAL(true, true),

    BOTTOM_FIELD_FIRST_TEMPORAL(true, false),

    ;

    private final boolean interlaced;

    private final boolean topFieldFirst;

    private ScanOrder(boolean interlaced, boolean topFieldFirst) {
        this.interlaced = interlaced;
        this.topFieldFirst = topFieldFirst;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public boolean isTopFieldFirst() {
        return topFieldFirst;
    }

    public static ScanOrder fromScanType(ScanType scanType) {
        if (scanType == null) {
            return null;
        }
        // Interlaced types map to the spatial variants only, so the temporal constants are never
        // returned here; types not listed throw IllegalArgumentException.
        switch (scanType) {
        case PROGRESSIVE:
            return PROGRESSIVE;
        case PROGRESSIVE_SEGMENTED_FRAME:
            return PROGRESSIVE_SEGMENTED_FRAME;
        case INTERLACED_TOP_FIELD_FIRST:
            return TOP_FIELD_FIRST_SPATIAL;
        case INTERLACED_BOTTOM_FIELD_FIRST:
            return BOTTOM_FIELD_FIRST_SPATIAL;
        default:
            throw new IllegalArgumentException("Unknown scanType: " + scanType);
        }
    }
}
