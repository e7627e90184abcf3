/*
 * Wraps a Swing ActionListener in an object that OCProxy.proxyFor turns into the returned
 * NSObject. callback queues the listener on the Swing event thread, while callbackMain runs it at
 * once on the calling thread; both build an ActionEvent whose command is the Action's NAME and
 * whose source is the active window. validateMenuItem reports the Action's enabled state.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.util.OCProxy;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ActionProxy {

  private final ActionListener listener;

  /**
   * Stored and returned by isDeferred; dispatch does not read it.
   */
  private final boolean deferred;

  private ActionProxy(ActionListener listener, boolean deferred) {
    this.listener = listener;
    this.deferred = deferred;
  }

  public void callback() {
    dispatch(true);
  }

  public void callbackMain() {
    dispatch(false);
  }

  private void dispatch(boolean invokeLater) {
    String actionCommand;
    if (listener instanceof Action) {
      actionCommand = (String) ((Action) listener).getValue(Action.NAME);
    } else {
      // Plain listeners receive a null command.
      actionCommand = null;
    }
    // The source is this proxy when none of this application's windows is active.
    Object source = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    ActionEvent event = new ActionEvent(source != null ? source : this, ActionEvent.ACTION_PERFORMED,
        actionCommand);
    if (invokeLater) {
      SwingUtilities.invokeLater(() -> listener.actionPerformed(event));
    } else {
      listener.actionPerformed(event);
    }
  }

  public boolean isDeferred() {
    return deferred;
  }

  public boolean validateMenuItem(NSMenuItem menuItem) {
    if (listener instanceof Action) {
      return ((Action) listener).isEnabled();
    }
    // Listeners that are not Actions are always reported as enabled.
    return true;
  }

  public static NSObject createProxy(final ActionListener listener) {
    return OCProxy.proxyFor(new ActionProxy(listener, false));
  }

  public static NSObject createProxyDeferred(final ActionListener listener, boolean deferred) {
    return OCProxy.proxyFor(new ActionProxy(listener, deferred));
  }

}
