/*
 * Submits Telestream Vantage jobs for the selected files when the action fires. It resolves a
 * workflow and a list of job inputs through an action context bound to the triggering component
 * and the current selection, then hands each input set to the Vantage manager.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.core.actions.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.telestream.VantageJobInputs;
import de.lanteno.media.components.telestream.VantageManager;
import de.lanteno.media.components.telestream.VantageWorkflow;
import de.lanteno.mediatool.context.ActionContext;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComponentUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;

public class TelestreamVantageAction extends BaseAction<RegularFile> {

    private final VantageManager vantageSubmitter;
    private final ActionContext contextProvider;

    @Inject
    public TelestreamVantageAction(ActionDataSource<RegularFile> dataSource, SwingApplication registry, VantageManager vantageSubmitter, ActionContext contextProvider) {
      // The menu title is the Vantage action's resource string passed through the
      // Actions.Ellipsify format.
      super(Resources.formatText("Actions.Ellipsify", Resources.getString("Browser.Actions.TelestreamVantage")), dataSource, registry);
      this.vantageSubmitter = vantageSubmitter;
      this.contextProvider = contextProvider;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The component and selection must be set on the context before resolve is called.
      Pair<VantageWorkflow, List<VantageJobInputs>> f = contextProvider.get()
              .forComponent(ComponentUtils.componentFrom(e))
              .withSelection(dataSource.selection())
              .resolve()
              .getResult();

      // A null result means nothing resolved, so no job is submitted.
      if (f != null) {
        // Each input set becomes its own job, all using the same workflow; an empty list submits
        // nothing.
        f.second.forEach(jobInputs -> vantageSubmitter.submitJob(f.first, jobInputs));
      }
    }
}
