/*
 * Selection-bound action, labelled from View.Actions.Focus.Player, that calls goForward on the
 * injected BrowserView when performed; the selection model and application go only to the
 * superclass.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.selection.SelectionModel;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusPlayerAction extends SelectionBoundAction<ViewItem> {

  private final BrowserView player;

  @Inject
  public FocusPlayerAction(BrowserView player, SelectionModel model, SwingApplication app) {
    super(Resources.getText("View.Actions.Focus.Player"), model, app); //$NON-NLS-1$
    this.player = player;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    player.goForward();
  }

}
