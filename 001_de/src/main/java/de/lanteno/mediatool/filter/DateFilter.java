/*
 * Matches items by comparing their modification date with a fixed cutoff date, using one of the
 * date match modes.
 */
package de.lanteno.mediatool.filter;

import java.util.Date;

import de.lanteno.media.components.index.MetadataType;

public class DateFilter extends AbstractFilter {

	private final Date date;
	private final DateMatchMode mode;

	DateFilter(Date date, DateMatchMode mode) {
		super(MetadataType.FILE_DATA);
		this.date = date;
		this.mode = mode;
	}

	public Date getDate() {
		return date;
	}

	public boolean matches(ViewItem item) {
		Date finfoDate = item.getModifiedDate();
		// Items without a modification date never match, whatever the mode.
		if (finfoDate == null) {
			return false;
		}
		// Date.before and Date.after are strict, so a date equal to the cutoff passes only
		// EXACTLY; WITHIN_LAST uses the same test as AFTER.
		switch (mode) {
		case BEFORE:
			return finfoDate.before(date);
		case EXACTLY:
			return finfoDate.equals(date);
		case AFTER:
		case WITHIN_LAST:
			return finfoDate.after(date);
		default:
			return false;
		}
	}
}
