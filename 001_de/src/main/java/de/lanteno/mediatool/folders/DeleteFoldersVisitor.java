/*
 * Deletes a folder tree while it is walked: files as they are visited, and each folder after its
 * contents. Every deleted folder is published to the worker for progress.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;

import lombok.SneakyThrows;

class DeleteFoldersVisitor extends SimpleVisitor
{
    final DeleteFoldersWorker worker;

    DeleteFoldersVisitor(DeleteFoldersWorker worker)
    {
        this.worker = worker;
    }

    @Override
    public VisitResult visitFile(RegularFile file)
    {
        this.worker.action.logger.debug("deleting {}", file);

        // The exists check skips entries that are already gone instead of calling delete on them.
        if (file.exists())
        {
            file.delete();
        }

        return VisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public VisitResult visitError(IOException exc)
    {
        // SneakyThrows lets the checked IOException escape undeclared. This aborts the walk, and
        // the failure reaches the worker's done() through get().
        throw exc;
    }

    @Override
    public VisitResult postVisitFolder(Folder dir)
    {
        this.worker.action.logger.debug("deleting {}", dir);
        // Post-visit order means the folder's files and subfolders were handled first. Nested
        // folders are published here too, not only the top-level ones.
        if (dir.exists())
        {
            dir.delete();
        }

        this.worker.publishFolder(dir);

        return VisitResult.CONTINUE;
    }
}
