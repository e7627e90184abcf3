/*
 * Property store behind ActionList; performing it raises AssertionError because ActionList handles
 * actionPerformed itself.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class ListActionDelegate extends AbstractAction
{
  final ActionList owner;

  ListActionDelegate(final ActionList owner)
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
