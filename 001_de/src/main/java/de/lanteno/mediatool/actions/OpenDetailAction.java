/*
 * Menu action under the browser's Open label that switches the browser view to detail mode. The
 * BrowserView is fetched from the injected application container each time the action runs.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.inject.Secondary;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mixins.Ignored;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenDetailAction extends AbstractAction implements ImplementedActionBinding {

  @Secondary
  private SwingApplication injector;

  private Sequence<RegularFile> selection;

  public OpenDetailAction(@Ignored @Secondary Sequence<RegularFile> selection) {
    super(Resources.getText("Browser.Actions.Open"));
    this.selection = selection;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The injector field must be filled by injection before the action fires, because the
    // constructor does not set it.
    BrowserView view = injector.getInstance(BrowserView.class);
    view.setViewMode(ViewMode.DETAIL);
  }
}
