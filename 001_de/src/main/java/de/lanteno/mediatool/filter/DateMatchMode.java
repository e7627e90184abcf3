/*
 * Date comparison modes, each carrying a localized label that is looked up through Resources once,
 * when the enum is initialized.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum DateMatchMode {
	WITHIN_LAST(Resources.getText("MatchMode.WITHIN_LAST")), //$NON-NLS-1$
	EXACTLY(Resources.getText("MatchMode.EXACTLY")), //$NON-NLS-1$
	BEFORE(Resources.getText("MatchMode.BEFORE")), //$NON-NLS-1$
	AFTER(Resources.getText("MatchMode.AFTER")), //$NON-NLS-1$
	;
	
	private final String label;

	private DateMatchMode(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returning the label means anything that renders the constant through toString shows the
	 * localized text.
	 */
	@Override
	public String toString() {
		return getLabel();
	}
}
