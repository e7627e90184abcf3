/*
 * Deletes a directory tree depth first. Files are deleted as they are visited, and each directory
 * is deleted in postVisitDirectory after its contents. Each directory is then reported to the
 * owning worker for progress.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;

import de.lanteno.fs.DirectoryVisitor;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;

import java.io.IOException;

import lombok.SneakyThrows;

class DeleteVisitor extends DirectoryVisitor {

    final DeleteFoldersWorker worker;

    DeleteVisitor(DeleteFoldersWorker owner) {
        this.worker = owner;
    }

    @Override
    public VisitResult visitFile(final RegularFile file) {
        worker.owner.logger.debug("deleting {}", file);

        // Files already gone are skipped instead of deleted again.
        if (file.exists()) {
            file.delete();
        }

        return VisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public VisitResult visitFileFailed(final IOException ioe) {
        // SneakyThrows rethrows the checked IOException without declaring it, so it escapes walk
        // and reaches DeleteFoldersWorker.done inside an ExecutionException.
        throw ioe;
    }

    @Override
    public VisitResult postVisitDirectory(final Folder dir) {
        worker.owner.logger.debug("deleting {}", dir);

        // The directory is published below whether or not it still existed here.
        if (dir.exists()) {
            dir.delete();
        }

        // push the folder to observers
        worker.publishFolder(dir);

        return VisitResult.CONTINUE;
    }
}
