package de.lanteno.media.components.index;

import de.lanteno.content.RegularFile;

import java.io.File;

/**
 * FileTransfer consults this once per source whose name is already taken, either in the target
 * folder or earlier in the same batch.
 */
public interface ConflictResolver {

    /**
     * Resolve the Conflict with the target file if a task can be created that
     * can resolve this, return null otherwise
     * 
     * @param from
     *            the file from which the move is performed
     * @param to
     *            the file to move to
     * @return a task that can resolve the conflict or <code>null</code> if
     *         there is no way to resolve the conflict
     */
    FileCopyTask resolve(File from, RegularFile to);
}
