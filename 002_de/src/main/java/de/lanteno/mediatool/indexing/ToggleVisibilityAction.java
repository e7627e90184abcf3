/*
 * Base for show/hide menu actions that keep their item's text in step with a visibility flag,
 * starting as shown. Each click flips the flag, relabels the item and then passes the new state to
 * the subclass through onToggled.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

abstract class ToggleVisibilityAction extends AbstractAction {
    final ViewMenu owner;
    private final JMenuItem menuItem;
    private final String label;
    private boolean shown = true;

    ToggleVisibilityAction(ViewMenu owner, JMenuItem menuItem, String label) {
        this.owner = owner;
        this.menuItem = menuItem;
        this.label = label;
        menuItem.setText(buildLabel());
    }

    private String buildLabel() {
        if (shown) {
            // The label is inserted into the localized pattern, so while shown the item offers to
            // hide it.
            return String.format(Resources.getString("View.Actions.Hide"), label);
        } else {
            return String.format(Resources.getString("View.Actions.Show"), label);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        shown = !shown;
        menuItem.setText(buildLabel());
        onToggled(shown);
    }

    protected abstract void onToggled(boolean shown);
}
