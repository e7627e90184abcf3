/*
 * Base for menu builders: subclasses implement buildMenu and use these helpers to turn actions
 * into menu items. Each item is an ActionMenuItem or ActionCheckBoxMenuItem whose enabled state is
 * read from its action; it gets the action as listener and copies the action's accelerator, and
 * the named and keyed variants then overwrite the text or accelerator.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.base.Preconditions;

import java.awt.Toolkit;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class MenuBuilder {

    protected JMenu createMenu(String name) {
        return new JMenu(name);
    }

    protected JMenuItem createNamedItem(String name, Action action) {
        JMenuItem menuItem = createItem(action);
        menuItem.setText(name);
        return menuItem;
    }

    protected JMenuItem createItem(Action action) {
        // A null action fails here with a NullPointerException carrying this message, before any
        // item is built.
        Preconditions.checkNotNull(action, "action is null");

        JMenuItem menuItem = newItem(action);
        bindAction(action, menuItem);
        return menuItem;
    }

    private void bindAction(Action action, JMenuItem menuItem) {
        menuItem.addActionListener(action);
        // If the action has no accelerator this sets null, leaving the item without one.
        menuItem.setAccelerator((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
    }

    private JMenuItem newItem(Action action) {
        return new ActionMenuItem(this, (String) action.getValue(Action.NAME), action);
    }

    protected JMenuItem createShortcutItem(String name, int keyCode, Action action) {
        return createKeyedItem(name, keyCode, 0, action);
    }

    protected JMenuItem createKeyedItem(String name, int keyCode, int modifiers, Action action) {
        JMenuItem menuItem = createNamedItem(name, action);
        menuItem.setAccelerator(createKeyStroke(keyCode, modifiers));
        return menuItem;
    }

    /**
     * The platform menu shortcut mask is always added, so modifiers 0 with VK_M gives shortcut
     * plus M, Command on macOS and Control on most other systems.
     */
    protected KeyStroke createKeyStroke(int keyCode, int modifiers) {
        return KeyStroke.getKeyStroke(keyCode,
                                      modifiers |
                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }

    /**
     * Same as createKeyedItem but yields a check-box item, whose selected state is left to the
     * caller.
     */
    protected JCheckBoxMenuItem createCheckKeyedItem(String name, int keyCode, int modifiers, Action action) {
        JCheckBoxMenuItem menuItem = createNamedCheckItem(name, action);
        menuItem.setAccelerator(createKeyStroke(keyCode, modifiers));
        return menuItem;
    }

    protected JCheckBoxMenuItem createNamedCheckItem(String name, Action action) {
        JCheckBoxMenuItem menuItem = createCheckItem(action);
        menuItem.setText(name);
        return menuItem;
    }

    protected JCheckBoxMenuItem createCheckItem(Action action) {
        Preconditions.checkNotNull(action, "action is null");

        JCheckBoxMenuItem menuItem = newCheckItem(action);
        bindAction(action, menuItem);
        return menuItem;
    }

    private JCheckBoxMenuItem newCheckItem(Action action) {
        return new ActionCheckBoxMenuItem(this, (String) action.getValue(Action.NAME), action);
    }

    protected abstract JMenu buildMenu();
}
