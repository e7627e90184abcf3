/*
 * Filters view items by size in bytes. The constructor converts the number and unit into a byte
 * threshold once, and matches compares each item's size with it strictly.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.files.ByteSizeFormat;
import de.lanteno.media.components.index.MetadataType;

public class SizeFilter extends AbstractFilter {
	private final SizeMatchMode mode;
	private final long threshold;

	SizeFilter(double number, ByteSizeFormat units, SizeMatchMode matchMode) {
		super(MetadataType.FILE_DATA);
		this.mode = matchMode;
		this.threshold = units.toBytes(number);
	}

	public boolean matches(ViewItem filePanel) {
		final long fileSize = filePanel.getSizeBytes();
		switch (mode) {
		case LESS:
			// Because the comparisons are strict, an item exactly at the threshold matches neither
			// LESS nor GREATER.
			return fileSize < threshold;
		case GREATER:
			return fileSize > threshold;
		default:
			return false;
		}
	}

	/**
	 * Converts the stored byte threshold into the given unit. The cast drops any fraction, so a
	 * converted value of 1.9 returns 1.
	 */
	public long scaledThreshold(ByteSizeFormat to) {
		return (long) to.fromBytes(threshold);
	}
	
	@Override
	public boolean apply(Object input) {
		return matches((ViewItem) input);
	}
}
