/*
 * Reduces a ScanOrder to a scan type, collapsing the spatial and temporal field-first variants
 * into one interlaced value each.
 */
package de.lanteno.media.av;

public enum ScanType {
    PROGRESSIVE,
    INTERLACED_TOP_FIELD_FIRST,
    INTERLACED_BOTTOM_FIELD_FIRST,
    PROGRESSIVE_SEGMENTED_FRAME;

    public static ScanType fromFieldOrder(ScanOrder scanOrder) {
        // A null order yields null rather than an exception.
        if (scanOrder == null) {
            return null;
        }
        switch (scanOrder) {
            case PROGRESSIVE:
                return PROGRESSIVE;
            case PROGRESSIVE_SEGMENTED_FRAME:
                return PROGRESSIVE_SEGMENTED_FRAME;
            case TOP_FIELD_FIRST_SPATIAL:
            case TOP_FIELD_FIRST_TEMPORAL:
                return INTERLACED_TOP_FIELD_FIRST;
            case BOTTOM_FIELD_FIRST_SPATIAL:
            case BOTTOM_FIELD_FIRST_TEMPORAL:
                return INTERLACED_BOTTOM_FIELD_FIRST;
            // Any ScanOrder constant not listed above throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown fieldOrder: " + scanOrder);
        }
    }
}
