/*
 * Menu action for the current file selection that opens a Vantage dialog and submits the jobs the
 * dialog returns. A new dialog is created from the factory on each run, owned by the window of the
 * triggering event and fed the model's current selection.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.telestream.VantageJobInputs;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.media.components.telestream.VantageWorkflow;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.vantage.VantageDialogFactory;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;

public class VantageSendToAction extends SelectionBoundAction<RegularFile> {

  private final VantageService vantageService;

  private final VantageDialogFactory lookup;

  @Inject
  public VantageSendToAction(SelectionModel<RegularFile> selection, SwingApplication injector,
                             VantageService vantageService,
                             VantageDialogFactory lookup) {
    super(Resources.formatText("Actions.Ellipsify", Resources.getText("Browser.Actions.TelestreamVantage")), selection, injector);
    this.vantageService = vantageService;
    this.lookup = lookup;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The dialog result pairs the chosen workflow with a list of job inputs, and a null result
    // submits nothing.
    @SuppressWarnings("unchecked")
    Pair<VantageWorkflow, List<VantageJobInputs>> result = (Pair<VantageWorkflow, List<VantageJobInputs>>) lookup.create().setOwner(EventWindows.windowOf(e)).setFileSource(model.selection()).get().showForResult();
    if (result != null) {
      // One job is submitted per input, all on the same workflow: three inputs give three
      // submitJob calls.
      result.second.forEach(i -> vantageService.submitJob(result.first, i));
    }
  }
}
