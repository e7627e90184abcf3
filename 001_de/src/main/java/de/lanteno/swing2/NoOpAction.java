/*
 * Action that does nothing when performed; shared as ActionCollection.NO_OP.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class NoOpAction extends AbstractAction
{
  @Override
  public void actionPerformed( final ActionEvent e )
  {
  }
}
