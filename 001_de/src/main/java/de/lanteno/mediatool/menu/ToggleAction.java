/*
 * Base class for hide/show toggles. It starts as shown with the Hide label, and each action flips
 * the flag, relabels itself and then passes the new state to the subclass.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

abstract class ToggleAction extends BaseAction {
    private final String label;
    private boolean shown = true;

    ToggleAction(String label) {
        super(titleFor(label, true));
        this.label = label;
    }
    
    private static String titleFor(String label, boolean shown) {
        // The localized text is a format pattern that takes the label as its argument. For a label
        // "Navigator" while shown, the pattern behind View.Actions.Hide is filled in with
        // "Navigator".
        return String.format(Resources.getText(shown ? "View.Actions.Hide" : "View.Actions.Show"), label);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The flag is flipped before relabelling, so the label always offers the opposite of the
        // new state.
        this.shown = !shown;
        setLabel(titleFor(label, shown));
        applyVisibility(shown);
    }
    
    protected abstract void applyVisibility(boolean shown);
}
