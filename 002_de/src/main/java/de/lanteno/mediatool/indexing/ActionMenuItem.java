package de.lanteno.mediatool.indexing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Custom menu item which delegates {@code isEnabled} to the underlying action.
 */
class ActionMenuItem extends JMenuItem {
    final Action action;
    final MenuBuilder owner;

    ActionMenuItem(MenuBuilder owner, String name, Action action) {
        super(name);
        this.owner = owner;
        this.action = action;
    }

    /**
     * Asked on every call, so the item never caches the action's enabled state.
     */
    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }
}
