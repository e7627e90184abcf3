/*
 * A menu item whose text and enabled state are read from its Action on every call, so changes to
 * the Action show without copying; with no Action it falls back to the inherited values.
 */
package de.lanteno.swing;

import javax.swing.Action;

public class ActionMenuItem extends LocalizedMenuItem {

    public ActionMenuItem(String text, Action action) {
        super(text, action);
    }

    @Override
    public String getText() {
        if (getAction() != null) {
            return (String) getAction().getValue(Action.NAME);
        } else {
            return super.getText();
        }
    }

    @Override
    public boolean isEnabled() {
        if (getAction() != null) {
            return getAction().isEnabled();
        } else {
            return super.isEnabled();
        }
    }
}
