/*
 * Computes one preview mapping per input file on a SwingWorker background thread and hands the
 * results to the controller's mappings list in batches on the event thread. For each input it asks
 * the Renamer for a planned rename, validates the output through the controller, and publishes a
 * PreviewMapping. A pattern that cannot be evaluated yields a warning issue for that item instead
 * of aborting the run. The worker shares the controller's updateRequested and updateRunning flags:
 * a new request or a stop ends the loop early, and done() either starts a replacement update or
 * refreshes the error status, then clears updateRunning in every case.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingWorker;

import static de.lanteno.mediatool.rename.IssueType.PatternEvaluationError;
import static de.lanteno.mediatool.rename.Severity.WARNING;

class MappingUpdateWorker extends SwingWorker<Void, PreviewMapping>
{
    final RenameController presenter;

    MappingUpdateWorker(RenameController presenter)
    {
        this.presenter = presenter;
    }


    /**
     * The index i counts published mappings and is passed to both planRename and validateOutput,
     * so each output is compared against its own input position; the set gathers canonical output
     * paths seen so far in this run to detect duplicates.
     */
    protected Void computeMappings()
    {
        if (RenameController.LOGGER.isDebugEnabled())
        {
            RenameController.LOGGER.debug("Starting mappings update worker on {} items",
                                          presenter.inputFiles.size());
        }
        int i = 0;
        HashSet<String> previousOutputCandidates = new HashSet<>();
        for (SourceItem in : presenter.inputFiles)
        {
            if (i >= RenameController.MAX_ITEMS)
            {
                break;
            }
            // Checked before every item, so a newer request abandons this run; done() then starts
            // the replacement update.
            if (presenter.updateRequested.get())
            {
                RenameController.LOGGER.debug("Mapping update requested, cancelling running update");
                break;
            }
            else if (!presenter.updateRunning.get())
            {
                RenameController.LOGGER.debug("Mapping update stopped, cancelling running update");
                break;
            }
            else
            {
                try
                {
                    ValidationIssue issue;
                    Pair<RegularFile, RegularFile> preview;
                    try
                    {

                        preview = presenter.evaluator.planRename(in, i, presenter.settings);
                        File out = FileUtils.fromResource(preview.second);
                        issue = presenter.validateOutput(out, i, previousOutputCandidates);
                    }
                    catch (ProcessingException e)
                    {
                        // Only the first unresolved variable is reported, taken as the first key
                        // of the cause map.
                        String unresolvedVariableName = e.getTypedCause().getCauses().keySet().iterator().next();
                        RenameController.LOGGER.warn("Exception extracting value for '{}' while computing " +
                                "filename for filename pattern '{}' and {}",
                                unresolvedVariableName, presenter.settings.getPattern(), in);
                        // The exception carries a fallback input/output pair, so the preview still
                        // shows an output file for this item.
                        preview = e.getFunction();

                        File out = FileUtils.fromResource(preview.second);
                        issue = new ValidationIssue(PatternEvaluationError, WARNING, out, unresolvedVariableName);
                    }
                    RenameController.LOGGER.trace("Computed mapping {}", preview);

                    publish(new PreviewMapping(preview, issue));
                    // i advances only after a mapping is published, so it always equals the number
                    // of mappings sent in this run.
                    i++;
                }
                catch (Exception e)
                {
                    // Rethrowing ends doInBackground; SwingWorker still calls done(), which clears
                    // the running flag.
                    RenameController.LOGGER.error("Error processing " + in + e.getMessage(), e);
                    throw e;
                }
            }
        }
        return null;
    }


    /**
     * Runs on the event dispatch thread with one or more published mappings, which are appended in
     * publish order.
     */
    @Override
    protected void process(List<PreviewMapping> chunks)
    {
        if (RenameController.LOGGER.isDebugEnabled())
        {
            RenameController.LOGGER.debug("Processing {} mappings", chunks.size());
        }
        presenter.mappings.addAll(chunks);
    }


    @Override
    protected void done()
    {
        try
        {
            if (presenter.updateRequested.get())
            {
                RenameController.LOGGER.debug("Mappings update requested, current update has been canceled");

                // The replacement update is started on its own thread instead of inside done().
                Thread t = new Thread(() -> presenter.startUpdate());
                t.start();
            }
            else if (presenter.updateRunning.get())
            {
                // Reached only when this run was neither superseded nor stopped.
                presenter.updateErrorStatus();
                RenameController.LOGGER.debug("Mappings update done");
            }
        }
        finally
        {
            // In the finally block so the flag is cleared even if the restart or status update
            // throws; busyBinding has no dependencies, so it must be invalidated by hand after
            // every flag change.
            presenter.updateRunning.set(false);
            presenter.busyBinding.invalidate();
        }
    }


    @Override
    protected Void doInBackground()
    {
        return computeMappings();
    }

}
