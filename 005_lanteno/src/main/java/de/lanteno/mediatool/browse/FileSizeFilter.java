/*
 * Keeps browse items whose byte size is strictly below or strictly above a limit. The limit can be
 * given in any unit, is stored in bytes, and can be read back in another unit with convertLimit.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.util.ByteSize;
import de.lanteno.media.components.mediamanager.DataCategory;

public class FileSizeFilter extends Filter {
	private final long limit;
	private final SizeMatchMode mode;

	FileSizeFilter(double limit, ByteSize unit, SizeMatchMode mode) {
		super(DataCategory.FILE_DATA);
		this.mode = mode;
		// Converted once here, so matches compares raw byte counts without any unit work per item.
		this.limit = unit.toBytes(limit);
	}

	public boolean matches(BrowseItem item) {
		long size = item.getSize();
		switch (this.mode) {
			case LESS:
				// Both comparisons are strict, so a file exactly at the limit fails both LESS and
				// GREATER.
				return size < this.limit;
			case GREATER:
				return size > this.limit;
			default:
				return false;
		}
	}

	public long convertLimit(ByteSize unit) {
		return (long) unit.fromBytes(this.limit);
	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}
