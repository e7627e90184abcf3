/*
 * A Named2 list entry whose name and string form are the localized Choose label, run through the
 * Actions.Ellipsify text format.
 */
package de.lanteno.mediatool.vantage;

import de.lanteno.base.Named2;
import de.lanteno.mediatool.Resources;

class BrowseOption implements Named2 {

	@Override
	public String getName() {
		return Resources.formatText("Actions.Ellipsify",
			new Object[]{Resources.getText("VantageDialog.Labels.Choose")});
	}

	@Override
	public String toString() {
		return getName();
	}

}
