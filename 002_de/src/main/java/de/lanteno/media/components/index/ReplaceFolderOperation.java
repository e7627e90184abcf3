/*
 * Moves a whole source folder onto its target in one media-manager call with REPLACE_EXISTING.
 * CopyTask uses it for folder moves within one mount point, and it counts 1 toward progress.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;

class ReplaceFolderOperation extends TransferOperation {
    private final Folder source;
    private final Folder target;
    final FileTransfer transfer;

    ReplaceFolderOperation(FileTransfer transfer, Folder source, Folder target) {
        super(transfer);
        this.transfer = transfer;
        this.source = source;
        this.target = target;
    }

    @Override
    public void run() {
        transfer.pathProvider.moveFolder(source, target, CopyOption.REPLACE_EXISTING);
    }

}
