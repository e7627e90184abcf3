/*
 * Supplies the combo-box entry that opens the preset manager; its label, name and string form all
 * return the same localized text.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Named2;
import de.lanteno.mediatool.Resources;

class ManageOption implements Named2 {

    @Override
    public String getLabel() {
        return Resources.getText("FileNamingPresetSelector.ManageOption");
    }

    @Override
    public String getName() {
        return getLabel();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
