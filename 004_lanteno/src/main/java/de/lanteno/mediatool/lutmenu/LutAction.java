/*
 * Swing action contract for LUT selection, with a shared helper that turns a LUT and option pair
 * into display text.
 */
package de.lanteno.mediatool.lutmenu;

import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.lut.LutSource;
import de.lanteno.mediatool.Resources;

import javax.swing.Action;

/**
 * Used to create actions for different styles of LUTs menus and other places LUTs are selectable.
 */
public interface LutAction extends Action {
    void setSelection(final Lut lut, final LutOption option);

    /**
     * Option flags are tested in a fixed order (sidecar, automatic, none, metadata), so the first
     * matching flag decides. A null option or one matching no flag falls back to the LUT title, or
     * to an empty string when the LUT is also null.
     */
    static String labelFor(final Lut lut, final LutOption option) {
        if (option == null) {
            return lut != null ? lut.getTitle() : "";
        } else {
            if (option.isSidecar()) {
                return lut != null ? Resources.formatText("Luts.Options.Sidecar.Detected", lut.getTitle()) : Resources.getText("Luts.Options.Sidecar");
            } else if (option.isAutomatic()) {
                if (lut != null) {
                    // An automatic choice whose LUT came from a sidecar source shows the localized
                    // sidecar title instead of the LUT's own title.
                    if (lut instanceof LutSource && ((LutSource) lut).getOrigin() == LutSource.Origin.SIDECAR) {
                        return Resources.formatText("Luts.Options.Automatic.Detected", Resources.getText("Luts.Options.Sidecar.Title"));
                    } else {
                        return Resources.formatText("Luts.Options.Automatic.Detected", lut.getTitle());
                    }
                } else {
                    return Resources.getText("Luts.Options.Automatic");
                }
            } else if (option.isNone()) {
                return Resources.getText("Luts.Options.None");
            } else if (option.isMetadata()) {
                return Resources.getText("Luts.Options.Metadata");
            } else {
                return lut != null ? lut.getTitle() : "";
            }
        }
    }

    Lut getLut();

    Action createAction(final boolean registerAs);
}
