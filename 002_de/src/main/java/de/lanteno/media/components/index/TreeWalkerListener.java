/*
 * Turns a folder walk into transfer steps. Each file paired with its target becomes a
 * MoveFileOperation whose deleteSource is the move flag, and each missing target folder becomes a
 * step that creates it.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.vfs.TreeVisitor;

import java.util.List;

class TreeWalkerListener extends TreeVisitor {

    final List<TransferOperation> operations;
    final boolean move;
    final FileTransfer fileTransfer;

    TreeWalkerListener(FileTransfer fileTransfer, List<TransferOperation> operations, boolean move) {
        this.fileTransfer = fileTransfer;
        this.operations = operations;
        this.move = move;
    }

    @Override
    protected void visitFile(RegularFile file, RegularFile target) {
        operations.add(new MoveFileOperation(fileTransfer, file, target, move));
    }

    @Override
    protected void visitFolder(Folder folder, Folder target) {
        // Existence is tested while walking, not when the steps later run.
        if (!target.exists()) {
            operations.add(new RemoveFolderOperation(fileTransfer, target));
        }
    }
}
