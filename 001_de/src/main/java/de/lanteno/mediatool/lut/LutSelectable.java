/*
 * Action type for LUT menu entries that can be pointed at a preset or an option and turned into a
 * menu action.
 */
package de.lanteno.mediatool.lut;

import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.mediatool.Resources;

import javax.swing.Action;

public interface LutSelectable extends Action {

    static String getOptionLabel(LutOption option) {
        // A null option, or one that is none of automatic, none or metadata, gets an empty label.
        // The checks run in that order.
        if (option == null) {
            return "";
        } else if (option.isAutomatic()) {
            return Resources.getString("Luts.Options.Automatic");
        } else if (option.isNone()) {
            return Resources.getString("Luts.Options.None");
        } else if (option.isMetadata()) {
            return Resources.getString("Luts.Options.Metadata");
        }
        return "";
    }
    
    LutItem getPreset();
    
    void setSelection(LutItem preset, LutOption option);
    
    Action createAction(boolean separator);
    
}
