package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FieldOrder;

public enum ScanTypeOption {

	LIKE_SOURCE(null),
	PROGRESSIVE(FieldOrder.PROGRESSIVE), 
	INTERLACED_TOP_FIELD_FIRST(FieldOrder.INTERLACED_TOP_FIELD_FIRST), 
	INTERLACED_BOTTOM_FIELD_FIRST(FieldOrder.INTERLACED_BOTTOM_FIELD_FIRST);

	private final FieldOrder scanType;
	
	private ScanTypeOption(FieldOrder scanType) {
		this.scanType = scanType;
	}

	/**
	 * LIKE_SOURCE passes the source through, and that may be null.
	 */
	public FieldOrder resolve(FieldOrder source) {
		if (this == LIKE_SOURCE) {
			return source;
		} else {
			return scanType;
		}
	}
	
	public FieldOrder getScanType() {
		return scanType;
	}
	
	/**
	 * Rejects null. LIKE_SOURCE is never returned, since its scan type is null. Throws if no
	 * option has the given order.
	 */
	public static ScanTypeOption fromScanType(FieldOrder scanType) {
		Preconditions.checkNotNull(scanType);
		for(ScanTypeOption o : values()) {
			if (scanType.equals(o.getScanType())) {
				return o;
			}
		}
		throw new IllegalStateException("No option found for scan type " + scanType);
	}
	
}
