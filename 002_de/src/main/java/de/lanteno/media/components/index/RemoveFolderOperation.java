/*
 * Creates its folder and announces it to the media manager when the folder does not exist yet, and
 * does nothing otherwise. It counts 1 toward transfer progress.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Folder;

import java.util.Collections;

class RemoveFolderOperation extends TransferOperation {

    private final Folder folder;
    final FileTransfer transfer;

    RemoveFolderOperation(FileTransfer transfer, Folder folder) {
        super(transfer);
        this.transfer = transfer;
        this.folder = folder;
    }

    @Override
    public void run() {
        if (!folder.exists()) {
            folder.create();
            transfer.pathProvider.publishPathEvents(Collections.singleton(folder));
        }
    }

}
