/*
 * Action that stays disabled: each constructor disables it and setEnabled ignores its argument and
 * always passes false, so property listeners never see it enabled; performing it does nothing.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class DisabledAction extends AbstractAction
{
  public DisabledAction()
  {
    super();
    this.setEnabled( false );
  }

  public DisabledAction( final String name )
  {
    super( name );
    this.setEnabled( false );
  }

  public DisabledAction( final String name, final Icon icon )
  {
    super( name, icon );
    this.setEnabled( false );
  }

  @Override
  public void setEnabled( final boolean newValue )
  {
    super.setEnabled( false );
  }

  @Override
  public void actionPerformed( final ActionEvent arg0 )
  {
  }
}
