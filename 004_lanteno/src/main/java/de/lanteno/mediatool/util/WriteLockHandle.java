/*
 * Creates Lease handles on the write side of the lock that the registry's File lock map returns
 * for a file. Node and entry variants first map their argument to a File through IndexStore, so
 * they use the same lookup as forFile and the read handles.
 */
package de.lanteno.mediatool.util;

import de.lanteno.locking.LockMap;
import de.lanteno.locking.Registry;
import de.lanteno.resource.MediaInput;
import de.lanteno.resource.MediaItem;
import de.lanteno.resource.ResourceEntry;
import de.lanteno.resource.local.IndexStore;

import java.io.File;
import java.util.concurrent.locks.Lock;

public final class WriteLockHandle extends LockHandle {

    private WriteLockHandle(Lock lock) {
        super(lock);
    }

    public static final LockHandle forFile(Registry registry, File f) {
        LockMap map = registry.get(File.class);
        // Nothing is locked until tryAcquire. With a standard read/write lock, the write
        // tryAcquire fails while any read or write lock on that file is held.
        return new WriteLockHandle(map.get(f).writeLock());
    }

    public static final LockHandle forNode(Registry registry, MediaInput n) {
        return forFile(registry, IndexStore.toFile(n));
    }

    public static final LockHandle forEntry(Registry registry, MediaItem e) {
        return forFile(registry, IndexStore.toFile((ResourceEntry) e));
    }

}
