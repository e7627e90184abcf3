/*
 * Holds a native pointer with a reference count guarded by a lock. When a release brings the count
 * to zero, the wrapper is handed back to its owning BufferPool.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.jni.Pointer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RefCountedPointer {
    Pointer<?> pointer;
    private Lock lock = new ReentrantLock();
    private int refCount;
    private final BufferPool owner;

    RefCountedPointer(BufferPool owner) {
        this.owner = owner;
    }

    public Pointer<?> getPointer() {
        return pointer;
    }

    public void release() {
        lock.lock();
        try {
            // The count is forced back to 0, so an extra release still leaves it at zero. The pool
            // return happens while the lock is held.
            if(--refCount > 0) {
                return;
            }
            refCount = 0;
            owner.returnBuffer(this);
        } finally {
            lock.unlock();
        }
    }

    public int getRefCount() {
        lock.lock();
        try {
            return refCount;
        } finally {
            lock.unlock();
        }
    }

    public void retain() {
        lock.lock();
        refCount++;
        lock.unlock();
    }
}
