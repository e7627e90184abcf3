/*
 * Computes the total byte size of the selection in the background. It then writes the result to
 * the view model's totalSize on the event thread, which recomputes the dialog description.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.content.RegularFile;
import de.lanteno.content.SizeCounter;
import de.lanteno.content.VisitorFactory;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ArchiveSizeCalculator extends SwingWorker<Long, Void> {

    final ArchiveViewModel viewModel;

    ArchiveSizeCalculator(ArchiveViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Long doInBackground() {
        return computeSize();
    }

    protected Long computeSize() {
        // A folder selection is walked with a strict size counter. Otherwise the sizes of the
        // listed files are summed, so two files of 100 and 250 bytes give 350.
        if (viewModel.options != null) {
            SizeCounter counter = VisitorFactory.createStrictSizeCounter();
            viewModel.options.accept(counter);
            return counter.getTotal();
        } else {
            long size = 0L;

            for (RegularFile item : viewModel.items) {
                size += item.getSize();
            }

            return size;
        }
    }

    @Override
    protected void done() {
        try {
            viewModel.totalSize.set(get());
        } catch (InterruptedException | ExecutionException e) {
            ArchiveViewModel.log.warn("Failed to compute total size", e);
        }
    }
}
