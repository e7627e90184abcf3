/*
 * Returns the name of a Named2 object and the toString of anything else, so a null object throws
 * NullPointerException.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.Named2;

public class NodeLabelProvider {
	
	public String getDisplayName(Object obj, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		if (obj instanceof Named2) {
			Named2 named2 = (Named2) obj;
			return named2.getName();
		}
		
		return obj.toString();
	}

}
