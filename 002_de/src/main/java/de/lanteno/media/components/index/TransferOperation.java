package de.lanteno.media.components.index;

abstract class TransferOperation {

    final FileTransfer transfer;

    TransferOperation(FileTransfer transfer) {
        this.transfer = transfer;
    }

    /**
     * The default weight is one progress unit. Only MoveFileOperation reports bytes instead.
     */
    public long getSize() {
        return 1;
    }

    public abstract void run();
}
