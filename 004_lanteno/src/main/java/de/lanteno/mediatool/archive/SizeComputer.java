/*
 * Computes the total byte size for the archive dialog on a SwingWorker background thread. A source
 * folder is walked with a SizeSummary visitor; otherwise the sizes of the selected files are
 * summed, giving 0 for an empty list. done runs on the event dispatch thread and stores the result
 * in the model's totalSize. An interrupted or failed computation is only logged and leaves
 * totalSize unchanged.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.content.RegularFile;
import de.lanteno.model.SizeSummaries;
import de.lanteno.model.SizeSummary;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SizeComputer extends SwingWorker<Long, Void> {

    final ArchiveDialogModel model;

    SizeComputer(ArchiveDialogModel model) {
        super();
        this.model = model;
    }

    protected Long computeSize() {
        Long totalSize = 0L;
        if (model.source != null) {
            final SizeSummary summary = SizeSummaries.create();
            model.source.accept(summary);
            totalSize = summary.getTotal();
        } else {
            for (RegularFile item : model.items) {
                totalSize += item.getSize();
            }
        }
        return totalSize;
    }

    @Override
    protected void done() {
        try {
            model.totalSize.set(this.get());
        } catch (InterruptedException | ExecutionException e) {
            ArchiveDialogModel.logger.warn("Failed to compute total size", e);
        }
    }

    @Override
    protected Long doInBackground() {
        return computeSize();
    }

}
