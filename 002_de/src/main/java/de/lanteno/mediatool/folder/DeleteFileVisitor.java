/*
 * Deletes a folder tree through the ResourceVisitor callbacks. Each regular file is removed as it
 * is visited, and each folder is removed after its contents. Every removed folder is reported to
 * the owning DeleteFoldersWorker so progress can be counted.
 */
package de.lanteno.mediatool.folder;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;

import lombok.SneakyThrows;

class DeleteFileVisitor extends ResourceVisitor {

    final DeleteFoldersWorker worker;

    DeleteFileVisitor(DeleteFoldersWorker worker) {
        this.worker = worker;
    }

    @Override
    public VisitResult visitFile( RegularFile file) {
        worker.action.logger.debug("deleting {}", file);
        if (file.exists()) {
            file.delete();
        }

        return VisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public VisitResult visitFileFailed(IOException exc) {
        throw exc;
    }

    @Override
    public VisitResult postVisitDirectory(Folder folder) {
        worker.action.logger.debug("deleting {}", folder);
        folder.delete();
        worker.publishDeleted(folder);
        return VisitResult.CONTINUE;
    }
}
