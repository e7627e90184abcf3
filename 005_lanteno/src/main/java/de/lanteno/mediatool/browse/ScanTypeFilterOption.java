/*
 * Describes a scan-type condition and tests a ScanType against it. The constructor requires a
 * mode, and also requires a scan type when the mode is SCAN_TYPE.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ScanType;

class ScanTypeFilterOption {
	final ScanTypeFilterMode type;
	final ScanType scanType;

	ScanTypeFilterOption(ScanTypeFilterMode type, ScanType scanType) {
		this.type = type;
		this.scanType = scanType;
		// The checks run after the fields are assigned, but a failing check still throws from the
		// constructor, so the object is never returned.
		Preconditions.checkNotNull(type);
		Preconditions.checkArgument(scanType != null || type != ScanTypeFilterMode.SCAN_TYPE);
	}

	boolean matches(ScanType scanType) {
		if (this.type == ScanTypeFilterMode.ANY) {
			return true;
		} else if (this.type == ScanTypeFilterMode.ALL_INTERLACED) {
			// ALL_INTERLACED accepts progressive segmented frames as well as both field orders.
			return scanType == ScanType.PROGRESSIVE_SEGMENTED_FRAME
					|| scanType == ScanType.INTERLACED_TOP_FIELD_FIRST
					|| scanType == ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
		} else {
			// The SCAN_TYPE mode requires an exact match with the stored scan type.
			return scanType == this.scanType;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("ScanTypeFilterOption{");
		sb.append("type=").append(this.type);
		sb.append(", scanType=").append(this.scanType);
		sb.append('}');
		return sb.toString();
	}
}
