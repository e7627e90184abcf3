/*
 * Reports the progress of a multi-file copy to the activity event bus as a percentage. One
 * instance is made per copied item, but all instances in a run share the completed-bytes counter,
 * the total size and the activity reference, so each file's progress is measured against the whole
 * batch. transferFinished moves the shared counter forward once a file is done.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.CopyJob;
import de.lanteno.content.TransferAdapter;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FileTransferProgressListener extends TransferAdapter
{
    /**
     * Bytes of files already finished in this run. PasteAndRenameAction creates it and shares it
     * with every listener of the run.
     */
    final AtomicLong totalTransferred;
    final AtomicReference activityReference;
    final SourceItem sourceItem;
    final PasteAndRenameAction owner;
    final long totalSize;

    FileTransferProgressListener(PasteAndRenameAction owner, AtomicLong totalTransferred, long totalSize, AtomicReference activityReference, SourceItem sourceItem)
    {
        this.owner = owner;
        this.totalTransferred = totalTransferred;
        this.totalSize = totalSize;
        this.activityReference = activityReference;
        this.sourceItem = sourceItem;
    }

    @Override
    public void onProgress(ByteSource source, ByteSink target, long transferredSinceLastUpdate)
    {
        // Finished bytes plus the current file's reported bytes, divided by the batch total.
        // Example: 400 finished, 100 in the current file and a total of 1000 give 50.0. A zero
        // total makes this double division yield NaN or Infinity rather than throw.
        double percentage = ((double) totalTransferred.get() + transferredSinceLastUpdate) / (double) totalSize * 100;
        // The activity must already be in the shared reference; PasteAndRenameTaskListener stores
        // it there when the task reaches WAITING.
        owner.activities.post(ActivityEvents.progress(((ActivityDescriptor) activityReference.get()).getId(), percentage));
    }

    @Override
    public void transferFinished(ByteSource source, CopyJob target)
    {
        try {
            // Only completed files move the counter. If the size lookup fails, the counter stays
            // where it is and later percentages come out lower.
            totalTransferred.addAndGet(sourceItem.getItem().getSize());
        } catch (Exception e) {
            PasteAndRenameAction.log.debug("Unable to obtain item size for item {}", sourceItem.getItem(), e);
        }
    }
}
