/*
 * Base for the steps a CopyTask runs one after another. getSize defaults to 1, so steps without a
 * byte size still move progress forward.
 */
package de.lanteno.media.components.index;

import java.io.File;
import java.util.concurrent.locks.Lock;

abstract class TransferOperation {

    final FileTransfer transfer;

    TransferOperation(FileTransfer transfer) {
        this.transfer = transfer;
    }

    public long getSize() {
        return 1;
    }

    public abstract void run();

    /**
     * Locks both in path order, so transfers in opposite directions cannot deadlock.
     */
    static void lockInPathOrder(File a, Lock aLock, File b, Lock bLock) {
        // Equal paths lock a first; otherwise the lexicographically smaller absolute path goes
        // first, e.g. /data/a before /data/b.
        boolean aFirst = a.getAbsoluteFile().compareTo(b.getAbsoluteFile()) <= 0;
        Lock firstLock = aFirst ? aLock : bLock;
        Lock secondLock = aFirst ? bLock : aLock;
        firstLock.lock();
        secondLock.lock();
    }
}
