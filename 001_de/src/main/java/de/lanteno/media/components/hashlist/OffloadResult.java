/*
 * Pairs a source and a destination folder with a snapshot of per-node errors and a completion
 * supplier.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableMap;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;

import java.util.Map;
import java.util.function.Supplier;

public class OffloadResult {

    final ImmutableMap<FsNode, Exception> errors;
    final Supplier<Void> completion;
    final Folder source;
    final Folder destination;


    public OffloadResult(Folder source, Folder destination, Map<FsNode, Exception> errors, Supplier<Void> completion) {
        this.source = source;
        this.destination = destination;
        // copyOf takes a snapshot, so errors added to the given map later are not seen here; null
        // keys or values make it throw.
        this.errors = ImmutableMap.copyOf(errors);
        this.completion = completion;
    }

    public Folder getSource() {
        return source;
    }

    public Folder getDestination() {
        return destination;
    }

    public ImmutableMap<FsNode, Exception> getErrors() {
        return errors;
    }

    public Supplier<Void> getCompletion() {
        return completion;
    }
}
