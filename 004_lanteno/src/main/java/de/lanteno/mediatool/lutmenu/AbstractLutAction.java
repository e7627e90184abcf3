/*
 * Base for LUT selection actions: it keeps a fixed category and a changeable LUT and option pair,
 * and derives its label from that pair through LutAction.labelFor.
 */
package de.lanteno.mediatool.lutmenu;

import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.ui.action.BaseAction;

import javax.swing.Action;

public abstract class AbstractLutAction extends BaseAction implements LutAction {
    private final LutCategory category;
    private Lut lut;
    private LutOption option;

    /**
     * The superclass receives the label computed from the constructor arguments; setSelection then
     * stores the same pair.
     */
    public AbstractLutAction(final LutCategory category, final Lut lut, final LutOption lutOption) {
        super(LutAction.labelFor(lut, lutOption));
        this.category = category;
        setSelection(lut, lutOption);
    }

    @Override
    public void setSelection(final Lut lut, final LutOption option) {
        this.lut = lut;
        this.option = option;
        // Clearing both values keeps the previous label, so a reset action shows stale text until
        // the next non-null selection.
        if (lut != null || option != null) {
            setLabel(LutAction.labelFor(lut, option));
        }
    }

    public LutCategory getCategory() {
        return category;
    }

    @Override
    public Lut getLut() {
        return lut;
    }

    public LutOption getOption() {
        return option;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            LutAction other = (LutAction) obj;
            // Only the LUT is compared, and the classes must match exactly: two actions of the
            // same class with the same LUT but different options or categories are equal.
            return lut != null ? lut.equals(other.getLut()) : other.getLut() == null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the LUT, which keeps it consistent with equals; a null LUT hashes to 0.
        return lut != null ? lut.hashCode() : 0;
    }

    @Override
    public Action createAction(final boolean registerAs) {
       return super.buildAction(registerAs);
    }


}
