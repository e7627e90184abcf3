/*
 * Copies a source directory over a target in the store with REPLACE_EXISTING. Before the copy
 * starts, the source is handed to the context's consumer as a one-element set, so the consumer
 * always sees the source first.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.CopyOption;
import de.lanteno.resource.Directory;

import java.util.Collections;

class ReplaceTask extends CacheTask {

    private final Directory source;

    private final Directory target;

    final TaskContext owner;

    ReplaceTask(TaskContext owner, Directory source, Directory target) {

        super(owner);

        this.owner = owner;
        this.source = source;
        this.target = target;
    }

    @Override
    public void execute() {

        owner.consumer.accept(Collections.singleton(source));
        owner.store.copy(source, target, CopyOption.REPLACE_EXISTING);
    }
}
