/*
 * Tracks which selected items have been removed and which remain, plus whether the user agreed to
 * permanent deletion. One instance is passed through every stage of DeleteAction.
 */
package de.lanteno.mediatool.delete;

import com.beust.jcommander.internal.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.logging.LazyMessage;
import de.lanteno.logging.LogFormatter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class MoveState {

    private final List<FsNode> deleted = Lists.newArrayList();
    /**
     * This is the caller's list itself, not a copy. markDeleted removes from it, so it must be
     * modifiable, and the caller sees those removals.
     */
    private final List<FsNode> notDeleted;
    /**
     * volatile because one async stage writes it and a later stage, possibly on another thread,
     * reads it.
     */
    private volatile boolean deletePermanently = false;

    MoveState(List<FsNode> resources) {
        this.notDeleted = resources;
    }

    /**
     * Moves the first equal entry from notDeleted to deleted. If the item is no longer pending, it
     * returns false and changes nothing, so calling it again for the same item does no harm.
     */
    boolean markDeleted(FsNode resource) {
        if (this.notDeleted.remove(resource)) {
            return this.deleted.add(resource);
        }
        return false;
    }

    /**
     * Both getters return read-only views that follow later changes rather than snapshots.
     */
    List<FsNode> getDeleted() {
        return Collections.unmodifiableList(deleted);
    }

    List<FsNode> getNotDeleted() {
        return Collections.unmodifiableList(notDeleted);
    }

    boolean isDeletePermanently() {
        return deletePermanently;
    }

    void setDeletePermanently(boolean delete) {
        this.deletePermanently = delete;
    }

    @Override
    public String toString() {
        return "State{"
            + "deleted=" + deleted.stream()
                .map(LogFormatter::describe)
                .map(LazyMessage::toString)
                .collect(Collectors.joining(", "))
            + ", notDeleted=" + notDeleted.stream()
                .map(LogFormatter::describe)
                .map(LazyMessage::toString)
                .collect(Collectors.joining(", "))
            + ", deletePermanently=" + deletePermanently
            + '}';
    }
}
