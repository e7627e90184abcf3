/*
 * Scan-type choices: follow the source or force a ScanType. resolve picks one, and fromScanType
 * maps a ScanType back to its option.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ScanType;

public enum ScanTypeOption {

	LIKE_SOURCE(null),
	PROGRESSIVE(ScanType.PROGRESSIVE), 
	INTERLACED_TOP_FIELD_FIRST(ScanType.INTERLACED_TOP_FIELD_FIRST), 
	INTERLACED_BOTTOM_FIELD_FIRST(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);

	private final ScanType scanType;
	
	private ScanTypeOption(ScanType scanType) {
		this.scanType = scanType;
	}

	/**
	 * LIKE_SOURCE returns the source value, which may be null; the other options ignore it.
	 */
	public ScanType resolve(ScanType source) {
		if (this == LIKE_SOURCE) {
			return source;
		} else {
			return scanType;
		}
	}
	
	public ScanType getScanType() {
		return scanType;
	}
	
	public static ScanTypeOption fromScanType(ScanType scanType) {
		// A null argument throws NullPointerException. LIKE_SOURCE, with its null scan type, is
		// never returned, and an unmatched type throws IllegalStateException.
		Preconditions.checkNotNull(scanType);
		for(ScanTypeOption o : values()) {
			if (scanType.equals(o.getScanType())) {
				return o;
			}
		}
		throw new IllegalStateException("No option found for scan type " + scanType);
	}
	
}
