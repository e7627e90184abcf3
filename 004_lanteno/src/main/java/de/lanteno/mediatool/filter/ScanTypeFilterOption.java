/*
 * Scan-type part of a frame-rate filter option: a mode plus, in SCAN_TYPE mode, the scan type to
 * match. matches applies the mode to an item's scan type.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ScanType;

class ScanTypeFilterOption {

    final ScanTypeMode type;
    final ScanType scanType;

    ScanTypeFilterOption(ScanTypeMode se, ScanType st) {
        type = se;
        scanType = st;
        // A mode is required, and a scan type is required only in SCAN_TYPE mode; a failed check
        // throws NullPointerException or IllegalArgumentException.
        Preconditions.checkNotNull(se);
        Preconditions.checkArgument(st != null || se != ScanTypeMode.SCAN_TYPE);
    }

    boolean matches(ScanType mediaScanType) {
        if (type == ScanTypeMode.ANY) {
            return true;
        } else if (type == ScanTypeMode.ALL_INTERLACED) {
            // ALL_INTERLACED counts progressive segmented frame along with both field orders.
            return mediaScanType == ScanType.PROGRESSIVE_SEGMENTED_FRAME
                    || mediaScanType == ScanType.INTERLACED_TOP_FIELD_FIRST
                    || mediaScanType == ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
        } else {
            // In the remaining mode the match is exact, so a null media scan type matches only
            // when scanType is also null.
            return mediaScanType == scanType;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScanTypeFilterOption{");
        sb.append("type=").append(type);
        sb.append(", scanType=").append(scanType);
        sb.append('}');
        return sb.toString();
    }
}
