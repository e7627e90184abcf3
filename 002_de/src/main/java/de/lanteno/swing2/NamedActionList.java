/*
 * A list of actions that is itself an Action. Action properties such as the name, enabled state
 * and property listeners are forwarded to a PlaceholderAction delegate, while actionPerformed on
 * the list does nothing.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Action;

/**
 * A named action group that has value support
 * 
 * 
 */
public class NamedActionList
                      extends ArrayList<Action>
                      implements ActionCollection {

  /**
   * The delegate only holds values and listeners; its own actionPerformed throws, and nothing in
   * this class calls it.
   */
  private Action delegate = new PlaceholderAction(NamedActionList.this);

  public NamedActionList() {
  }

  public NamedActionList(String name) {
    // Sets the display name through Action.NAME; the no-argument constructor leaves the name
    // unset.
    delegate.putValue(Action.NAME, name);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // NO-OP
  }

  @Override
  public Object getValue(String key) {
    return delegate.getValue(key);
  }

  @Override
  public void putValue(String key, Object value) {
    delegate.putValue(key, value);
  }

  @Override
  public void setEnabled(boolean b) {
    delegate.setEnabled(b);
  }

  @Override
  public boolean isEnabled() {
    return delegate.isEnabled();
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    delegate.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    delegate.removePropertyChangeListener(listener);
  }
}
