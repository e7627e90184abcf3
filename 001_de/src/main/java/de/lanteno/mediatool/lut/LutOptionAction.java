/*
 * Base action for a LUT menu entry that carries a category plus a preset item or an option. Its
 * name is the preset title when a preset is set, otherwise the localized option label. Equality
 * and hash code depend only on the preset, so two entries of the same class with equal presets
 * match whatever their option.
 */
package de.lanteno.mediatool.lut;

import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.ui.action.BaseAction;

import javax.swing.Action;

public abstract class LutOptionAction extends BaseAction implements LutSelectable {

    private final LutCategory lutType;
    private LutItem preset;
    private LutOption option;

    public LutOptionAction(LutCategory lutType, LutItem preset, LutOption option) {
        super(preset != null ? preset.getTitle() : LutSelectable.getOptionLabel(option));
        this.lutType = lutType;
        setSelection(preset, option);
    }

    @Override
    public void setSelection(LutItem preset, LutOption option) {
        this.preset = preset;
        this.option = option;
        // When both values are null, the fields are cleared but the name keeps its previous value.
        if (preset != null || option != null) {
            setName(preset != null ? preset.getTitle() : LutSelectable.getOptionLabel(option));
        }
    }

    public LutCategory getLutType() {
        return lutType;
    }
    
    public LutItem getPreset() {
        return preset;
    }
    
    public LutOption getOption() {
        return option;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LutSelectable that = (LutSelectable) o;

        if (preset != null ? !preset.equals(that.getPreset()) : that.getPreset() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return preset != null ? preset.hashCode() : 0;
    }

    @Override
    public Action createAction(boolean separator) {
        // Passes the flag to setSelected and returns this same instance instead of creating a new
        // action.
        setSelected(separator);
        return this;
    }
    
}
