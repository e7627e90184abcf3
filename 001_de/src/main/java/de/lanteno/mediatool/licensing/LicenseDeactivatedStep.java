/*
 * Informational state reached from DeactivateLicenseStep after a successful deactivation; it hands
 * its name, a screen label and the resource headline and text to InfoDialog.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;

class LicenseDeactivatedStep extends InfoDialog
{

	static final String NAME = LicenseDeactivatedStep.class.getSimpleName();

	LicenseDeactivatedStep()
	{
		super(NAME, "License Dialog - License Deactivated", Resources.getText("LicenseDialog.LicenseDeactivated.Headline"),
				Resources.getText("LicenseDialog.LicenseDeactivated.Text"));
	}
}
