package de.lanteno.mediatool.indexing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Checkbox menu item which delegates {@code isEnabled} to the underlying action.
 */
class ActionCheckBoxMenuItem extends JCheckBoxMenuItem {
    final Action action;
    final MenuBuilder owner;

    ActionCheckBoxMenuItem(MenuBuilder owner, String name, Action action) {
        super(name);
        this.owner = owner;
        this.action = action;
    }

    /**
     * Delegates every enabled check to the action, so the check box follows it live with no
     * listener needed.
     */
    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }
}
