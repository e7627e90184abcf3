/*
 * Menu action that moves the owning HistoryMenu's history one entry back; HistoryMenu keeps its
 * enabled state current.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class HistoryBackAction extends BaseAction
{
  final HistoryMenu owner;

  HistoryBackAction(HistoryMenu owner, String title)
  {
    super(title);
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    owner.history.goBack();
  }
}
