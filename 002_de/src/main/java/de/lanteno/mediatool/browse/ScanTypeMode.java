package de.lanteno.mediatool.browse;

/**
 * Options for scan-type filtering.
 *
 */
enum ScanTypeMode {
    /**
     * Only SCAN_TYPE uses a concrete ScanType; the other modes ignore it.
     */
    ANY, SCAN_TYPE, ALL_INTERLACED
    
}
