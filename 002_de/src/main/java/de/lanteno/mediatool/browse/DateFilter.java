/*
 * Filters view items by comparing their modified date with a fixed date under a match mode. The
 * filter registers for file-data metadata through its superclass, and apply casts each input to
 * ViewItem before matching.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

import java.util.Date;

public class DateFilter extends AbstractFilter {
	private final Date date;
	private final DateMatchMode mode;

	DateFilter(final Date date, final DateMatchMode mode) {
		super(MetadataType.FILE_DATA);
		this.date = date;
		this.mode = mode;
	}
	
	public Date getDate() {
		return date;
	}

	/**
	 * Items without a modified date never match. WITHIN_LAST falls through to AFTER, so it accepts
	 * items modified strictly after the stored date. EXACTLY needs Date values equal to the
	 * millisecond.
	 */
	public boolean matches(ViewItem data) {
		final Date modifiedDate = data.getModifiedDate();
		
		if (modifiedDate == null) {
			return false;
		}
		
		switch (mode) {
		case BEFORE:
			return modifiedDate.before(date);
		case WITHIN_LAST:			
		case AFTER:
			return modifiedDate.after(date);
		case EXACTLY:
			return modifiedDate.equals(date);
		default:
			return false;
		}
	}
	
	@Override
	public boolean apply(Object input) {
		return matches((ViewItem) input);
	}
}
