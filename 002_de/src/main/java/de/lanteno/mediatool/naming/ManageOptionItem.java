/*
 * Sentinel combo entry: its name and string form are the localized manage-presets label.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Named2;
import de.lanteno.mediatool.Resources;

final class ManageOptionItem implements Named2 {

    @Override
    public String getName() {
        return Resources.getString("FileNamingPresetSelector.ManageOption");
    }

    @Override
    public String toString() {
        return getName();
    }
}
