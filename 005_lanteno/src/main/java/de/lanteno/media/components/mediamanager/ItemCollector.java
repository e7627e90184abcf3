/*
 * Walks a paired source and target tree and flattens it into cache tasks that share one
 * TaskContext. Each file pair becomes a MoveTask and each non-root target directory becomes a
 * RemoveTask. The recursive flag is passed on as each MoveTask's move flag, so when it is true
 * every task deletes its source after copying.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.Directory;
import de.lanteno.resource.MediaItem;
import de.lanteno.resource.TreeWalker;

import java.util.List;

class ItemCollector extends TreeWalker {
    final List items;
    final boolean recursive;
    final TaskContext owner;

    ItemCollector(TaskContext owner, List items, boolean recursive) {
        this.items = items;
        this.recursive = recursive;
        this.owner = owner;
    }

    @Override
    protected void visitFile(MediaItem source, MediaItem target) {
        items.add(new MoveTask(owner, source, target, recursive));
    }

    @Override
    protected void visitDirectory(Directory source, Directory target) {
        if (!target.isRoot()) {
            items.add(new RemoveTask(owner, target));
        }
    }
}
