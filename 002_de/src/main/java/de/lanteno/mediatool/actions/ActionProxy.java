/*
 * Exposes a Swing Action to native code as an NSObject through OCProxy. Native calls arrive in
 * callback, which builds an ActionEvent and hands it to the Swing event thread. validateMenuItem
 * reports the action's enabled state.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.util.OCProxy;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ActionProxy {
    final Action action;
    private final boolean flag;

    private ActionProxy(Action action, boolean flag) {
        this.action = action;
        this.flag = flag;
    }

    public void callback() {
        // The source is this proxy when none of this application's windows is active.
        Object source = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        ActionEvent e = new ActionEvent(source != null ? source : this,
                ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME));
        // The event is queued on the Swing event thread with invokeLater rather than run on the
        // calling thread; ActionEventDispatch receives both this proxy and the event.
        SwingUtilities.invokeLater(new ActionEventDispatch(this, e));
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * The menu item is enabled exactly when the wrapped action is; the menuItem argument is not
     * consulted.
     */
    public boolean validateMenuItem(NSMenuItem menuItem) {
        return action.isEnabled();
    }

    public static NSObject proxyOf(final Action action) {
        return OCProxy.proxyFor(new ActionProxy(action, false));
    }

    public static NSObject proxyOf(final Action action, final boolean flag) {
        return OCProxy.proxyFor(new ActionProxy(action, flag));
    }
}
