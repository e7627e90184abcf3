/*
 * Loads archive plans from the archiver on a SwingWorker background thread. On the event thread it
 * then fills the view model's plan list and restores the last saved plan by name. Finally it sets
 * the state to READY, or to ERROR if loading failed.
 */
package de.lanteno.mediatool.archive;

import com.google.common.base.Strings;

import de.lanteno.media.components.archiware.ArchivePlan;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ArchivePlanLoader extends SwingWorker<List<ArchivePlan>, Void> {

    final ArchiveViewModel viewModel;

    ArchivePlanLoader(ArchiveViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<ArchivePlan> doInBackground() {
        return loadPlans();
    }

    protected List<ArchivePlan> loadPlans() {
        return viewModel.service.listPlans();
    }

    @Override
    protected void done() {
        try {
            List<ArchivePlan> plans = get();

            viewModel.plans.clear();
            viewModel.plans.addAll(plans);

            // Uses the same namespace and key that ArchiveViewModel.saveSettings writes the plan
            // name to.
            String planId = viewModel.settings.namespace("sendToArchiwareP5Dialog").getString("selectedArchivePlanId");

            if (!Strings.isNullOrEmpty(planId)) {
                // If the saved name matches no current plan, the selection is set to null and the
                // fallback below picks the first plan.
                ArchivePlan plan = viewModel.plans.stream().filter(candidate -> candidate.getName().equals(planId)).findFirst().orElse(null);
                viewModel.selectedPlan.setValue(plan);
            }

            // For example, three plans and no saved match select plans.get(0); an empty list
            // leaves the selection null.
            if (viewModel.selectedPlan.get() == null && !viewModel.plans.isEmpty()) {
                viewModel.selectedPlan.setValue(viewModel.plans.get(0));
            }

            viewModel.state.setValue(ArchiveLoadState.READY);
        } catch (InterruptedException | ExecutionException e) {
            ArchiveViewModel.log.debug("Failed to load archive plans", e);
            viewModel.state.setValue(ArchiveLoadState.ERROR);
        }
    }
}
