/*
 * Action list that is also an Action: list operations come from ArrayList, while all Action
 * properties, enabled state and property-change listeners are forwarded to a private
 * ListActionDelegate. Performing the list itself does nothing.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Action;

public class ActionList extends ArrayList<Action> implements ActionCollection
{
  /**
   * The delegate only stores values; its own actionPerformed throws, so it must not be registered
   * anywhere as a real action.
   */
  private Action delegate = new ListActionDelegate( this );

  public ActionList()
  {
    super();
  }

  public ActionList( final String name )
  {
    super();
    delegate.putValue( Action.NAME, name );
  }

  @Override
  public void actionPerformed( final ActionEvent e )
  {
  }

  @Override
  public Object getValue( final String name )
  {
    return delegate.getValue( name );
  }

  @Override
  public void putValue( final String name, final Object value )
  {
    delegate.putValue( name, value );
  }

  @Override
  public void setEnabled( final boolean enabled )
  {
    delegate.setEnabled( enabled );
  }

  @Override
  public boolean isEnabled()
  {
    return delegate.isEnabled();
  }

  @Override
  public void addPropertyChangeListener( final PropertyChangeListener listener )
  {
    delegate.addPropertyChangeListener( listener );
  }

  @Override
  public void removePropertyChangeListener( final PropertyChangeListener listener )
  {
    delegate.removePropertyChangeListener( listener );
  }
}
