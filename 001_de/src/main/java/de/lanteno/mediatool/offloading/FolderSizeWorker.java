/*
 * Computes the total byte size of one folder on a SwingWorker background thread by passing a
 * strict SizeCounter visitor to it. It then writes the result into the owning view model's
 * totalSize property, which the status binding recomputes from.
 */
package de.lanteno.mediatool.offloading;

import com.google.common.base.Stopwatch;

import de.lanteno.content.Folder;
import de.lanteno.content.SizeCounter;
import de.lanteno.content.VisitorFactory;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FolderSizeWorker extends SwingWorker<Long, Void> {

        final Folder folder;
        final OffloadingViewModel owner;

        FolderSizeWorker(OffloadingViewModel owner, Folder folder) {
            super();
            this.owner = owner;
            this.folder = folder;
        }

        protected Long computeTotalSize() {

            final Stopwatch sw = Stopwatch.createStarted();
            final SizeCounter sc = VisitorFactory.createStrictSizeCounter();
            folder.accept(sc);
            OffloadingViewModel.LOG.debug("Computation of total size of folder {} took {}", folder, sw.toString());
            return sc.getTotal();
        }

        @Override
        protected void done() {
            // Skips a worker that OffloadingViewModel cancelled because the source changed
            // mid-count, so a stale folder's size never overwrites totalSize. On failure it logs
            // the error and leaves totalSize unchanged.
            if (isDone() && !isCancelled()) {
                try {
                    owner.totalSize.setValue(get());
                } catch (InterruptedException | ExecutionException e) {
                    OffloadingViewModel.LOG.error("Failed to compute total size of source folder {}", owner.source.get(), e);
                }
            }
        }

        @Override
        protected Long doInBackground() {
            return computeTotalSize();
        }
    }
