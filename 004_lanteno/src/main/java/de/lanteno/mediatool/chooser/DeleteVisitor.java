/*
 * Visitor for the delete walk that removes regular files as it reaches them and removes each
 * folder in leaveFolder. Each removed folder is passed to the worker for progress, and a failed
 * visit rethrows its IOException.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.vfs.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;

import lombok.SneakyThrows;

class DeleteVisitor extends ResourceVisitor {
    
    final DeleteFoldersWorker worker;
    
    DeleteVisitor(DeleteFoldersWorker worker) {
        this.worker = worker;
    }
    
    @Override
    public VisitResult visitItem(RegularFile item) {
        worker.action.log.debug("deleting {}", item);
        // The existence check skips entries already gone, so a missing file is not treated as an
        // error.
        if(item.exists()) {
            item.delete(); 
        }
        return VisitResult.CONTINUE;
    }
    
    @SneakyThrows
    @Override
    public VisitResult visitFailed(IOException exception) {
        // Lombok's SneakyThrows lets the checked IOException be rethrown without declaring it.
        throw exception;
    }
    
    @Override
    public VisitResult leaveFolder(Folder folder) {
        worker.action.log.debug("deleting {}", folder);
        if(folder.exists()) {
            folder.delete(); 
        }
        // The folder is published even when it no longer existed, so it still counts towards
        // progress.
        worker.publishDeleted(folder);
        return VisitResult.CONTINUE;
    }
       
}
