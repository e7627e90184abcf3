/*
 * Drops one directory from the store: it invalidates the directory, then removes it from the
 * context's store as a one-element set. A root directory is left untouched, matching
 * ItemCollector, which never queues roots.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.Directory;

import java.util.Collections;

class RemoveTask extends CacheTask {

    private final Directory item;

    final TaskContext owner;

    RemoveTask(TaskContext owner, Directory item) {

        super(owner);

        this.owner = owner;
        this.item = item;
    }

    @Override
    public void execute() {

        if (!item.isRoot()) {

            item.invalidate();

            owner.store.removeItems(Collections.singleton(item));
        }
    }
}
