/*
 * Insertion-ordered map from names to actions that is also an Action, forwarding properties,
 * enabled state and listeners to a NamedActionDelegate. It can also generate names for the actions
 * it stores.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;

import javax.swing.Action;

public class NamedActionMap extends LinkedHashMap<String, Action> implements ActionMap2
{
  private Action delegate = new NamedActionDelegate(this);

  public NamedActionMap()
  {
    super();
  }

  public NamedActionMap(final String name)
  {
    super();
    delegate.putValue(Action.NAME, name);
  }

  @Override
  public String nameOf(final Action action)
  {
    // The name comes from the current size: on a map with 2 entries the action is stored as
    // NoName2 and that name returned, so every call adds an entry, even for an action already
    // present.
    final String name = "NoName" + size();
    super.put(name, action);
    return name;
  }

  @Override
  public String defaultName()
  {
    // Each call stores another reference to the shared NO_OP action under a fresh generated name.
    return nameOf(ActionCollection.NO_OP);
  }

  /**
   * Performing the map does nothing; the actions it holds are not invoked.
   */
  @Override
  public void actionPerformed(final ActionEvent e)
  {
  }

  @Override
  public Object getValue(final String key)
  {
    return delegate.getValue(key);
  }

  @Override
  public void putValue(final String key, final Object value)
  {
    delegate.putValue(key, value);
  }

  @Override
  public boolean isEnabled()
  {
    return delegate.isEnabled();
  }

  @Override
  public void setEnabled(final boolean enabled)
  {
    delegate.setEnabled(enabled);
  }

  @Override
  public void addPropertyChangeListener(final PropertyChangeListener listener)
  {
    delegate.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(final PropertyChangeListener listener)
  {
    delegate.removePropertyChangeListener(listener);
  }
}
