package de.lanteno.mediatool.filter;

import de.lanteno.content.RegularFile;

/**
 * What the detail view's overview shows: the item whose player the overview creates.
 */
public class OverviewItem {
	private final RegularFile source;

	public OverviewItem(RegularFile source) {
		this.source = source;
	}

	public RegularFile getSource() {
		return source;
	}
}
