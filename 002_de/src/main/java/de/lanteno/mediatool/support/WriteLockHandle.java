/*
 * Counterpart for the write side: each factory method resolves a File, looks up its lock in the
 * LockFactory's File-keyed KeyedLocks and wraps that lock's write lock in a handle.
 */
package de.lanteno.mediatool.support;

import de.lanteno.locks.KeyedLocks;
import de.lanteno.locks.LockFactory;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;

public final class WriteLockHandle extends LockHandle {

    private WriteLockHandle(Lock lock){
        super(lock);
    }

    public static final LockHandle forFile(LockFactory lockFactory, File file) {
        final KeyedLocks locks = lockFactory.factoryFor(File.class);
        // Each call builds a new WriteLockHandle; acquiring goes through tryAcquire, so it never
        // waits for other holders.
        return new WriteLockHandle(locks.lockFor(file).writeLock());
    }

    public static final LockHandle forMediaItem(LockFactory lockFactory, IoSource item) {
        return forFile(lockFactory, FileUtils.fromContent(item));
    }

    public static final LockHandle forMediaItemValue(LockFactory lockFactory, RegularFile item) {
        // Throws ClassCastException if the item is not a RegularFile.
        return forFile(lockFactory, FileUtils.fromContent(item));
    }
}
