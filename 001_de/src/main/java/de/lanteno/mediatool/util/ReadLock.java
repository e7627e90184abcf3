/*
 * Wraps the read lock that a LockFactory keeps for a File in a TryLockAdapter, so acquire tries
 * that lock without waiting. ofItem and ofFolder first turn their argument into a File, so all
 * three factories reach the lock keyed by that same file.
 */
package de.lanteno.mediatool.util;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.e.LockFactory;
import de.lanteno.locks.KeyedLocks;

import java.io.File;
import java.util.concurrent.locks.Lock;

public final class ReadLock extends TryLockAdapter {

    private ReadLock(Lock lock) {
        super(lock);
    }

    public static final TryLockAdapter ofFile(LockFactory lockFactory, File file) {
        KeyedLocks<File> lockSource = lockFactory.forClass(File.class);
        return new TryLockAdapter(lockSource.lockFor(file).readLock());
    }

    public static final TryLockAdapter ofItem(LockFactory lockFactory, IoSource item) {
        return ofFile(lockFactory, FileUtils.fromContent(item));
    }

    public static final TryLockAdapter ofFolder(LockFactory lockFactory, RegularFile folder) {
        return ofFile(lockFactory, FileUtils.fromResource(folder));
    }
}
