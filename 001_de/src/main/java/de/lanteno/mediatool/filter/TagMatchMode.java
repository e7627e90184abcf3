/*
 * Tag match modes with localized labels read once from Resources when the enum is initialized;
 * toString returns the label for display.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum TagMatchMode {
	IS_TAGGED_AS(Resources.getText("MatchMode.IS_TAGGED_AS")), //$NON-NLS-1$
	IS_NOT_TAGGED_AS(Resources.getText("MatchMode.IS_NOT_TAGGED_AS")), //$NON-NLS-1$
	HAS_ANY_TAG(Resources.getText("MatchMode.HAS_ANY_TAG")), //$NON-NLS-1$
	HAS_NO_TAG(Resources.getText("MatchMode.HAS_NO_TAG")), //$NON-NLS-1$
	;
	
	private String label;

	TagMatchMode(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
