/*
 * Property store behind NamedActionMap; performing it raises AssertionError because the map
 * handles actionPerformed itself.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class NamedActionDelegate extends AbstractAction
{
  final NamedActionMap owner;

  NamedActionDelegate(final NamedActionMap owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    throw new AssertionError("Should not be called");
  }
}
