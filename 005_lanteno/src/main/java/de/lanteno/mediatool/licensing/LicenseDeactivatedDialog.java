/*
 * Info dialog state for a deactivated license. It registers under its class simple name and hands
 * a localized headline and text to InfoDialog, which handles display and closing.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;

class LicenseDeactivatedDialog extends InfoDialog {

    static final String simpleName = LicenseDeactivatedDialog.class.getSimpleName();

    LicenseDeactivatedDialog() {
        super(simpleName, "License Dialog - License Deactivated",
                Resources.getText("LicenseDialog.LicenseDeactivated.Headline"),
                Resources.getText("LicenseDialog.LicenseDeactivated.Text")
        );
    }
}
