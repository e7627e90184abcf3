/*
 * Creates Lease handles on the read side of the lock that the registry's File lock map returns for
 * a file. Node and entry variants first map their argument to a File through IndexStore, so they
 * reach the same lookup as forFile.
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

public final class ReadLockHandle extends LockHandle {

    private ReadLockHandle(Lock lock) {
        super(lock);
    }

    /**
     * Each call builds a new handle, and nothing is locked until tryAcquire succeeds.
     */
    public static final LockHandle forFile(Registry registry, File f) {
        LockMap map = registry.get(File.class);
        return new LockHandle(map.get(f).readLock());
    }

    public static final LockHandle forNode(Registry registry, MediaInput n) {
        return forFile(registry, IndexStore.toFile(n));
    }

    public static final LockHandle forEntry(Registry registry, MediaItem e) {
        return forFile(registry, IndexStore.toFile((ResourceEntry) e));
    }

}
