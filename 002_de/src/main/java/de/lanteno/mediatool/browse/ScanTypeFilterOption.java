/*
 * An immutable scan-type filter choice that tests a scan type: ANY accepts everything,
 * ALL_INTERLACED accepts three scan types, and SCAN_TYPE requires an exact match with a given
 * type.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ScanType;

/**
 * Holds the state of a scan-type filter option.
 *
 */
class ScanTypeFilterOption {
    final ScanTypeMode mode;
    final ScanType scanType;

    ScanTypeFilterOption(ScanTypeMode mode, ScanType scanType) {
        this.mode = mode;
        this.scanType = scanType;
        Preconditions.checkNotNull(mode);
        // A concrete scan type is required only in SCAN_TYPE mode; the other modes allow null.
        Preconditions.checkArgument(scanType != null || mode != ScanTypeMode.SCAN_TYPE);
    }

    boolean matches(ScanType type) {
        if (mode == ScanTypeMode.ANY) {
            return true;
        }
        if (mode == ScanTypeMode.ALL_INTERLACED) {
            // Progressive segmented frame counts as interlaced here, alongside both field orders.
            return type == ScanType.PROGRESSIVE_SEGMENTED_FRAME || type == ScanType.INTERLACED_TOP_FIELD_FIRST ||
                   type == ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
        }

        // SCAN_TYPE mode: exact equality, so a null argument never matches.
        return type == scanType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScanTypeFilterOption{");
        sb.append("type=").append(mode);
        sb.append(", scanType=").append(scanType);
        sb.append('}');
        return sb.toString();
    }
}
