/*
 * Value object describing one destination's failed files together with a callback that reruns the
 * offload; OffloadingTask stores it in the activity descriptor's attributes.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableMap;

import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;

import java.util.Map;
import java.util.function.Supplier;

public class OffloadingFailureHolder {

    final ImmutableMap<FileObject, Exception> failures;
    /**
     * Used as a no-argument action; the retry built by OffloadingTask always returns null.
     */
    final Supplier<Void> retryAction;
    final Folder source;
    final Folder destination;

    public OffloadingFailureHolder(Folder source, Folder destination, Map<FileObject, Exception> failures, Supplier<Void> retryAction) {
        this.source = source;
        this.destination = destination;
        // Snapshot, so entries added later to the caller's map do not show up here.
        this.failures = ImmutableMap.copyOf(failures);
        this.retryAction = retryAction;
    }

    public Folder getSource() {
        return source;
    }

    public Folder getDestination() {
        return destination;
    }

    public ImmutableMap<FileObject, Exception> getFailures() {
        return failures;
    }

    public Supplier<Void> getRetryAction() {
        return retryAction;
    }
}
