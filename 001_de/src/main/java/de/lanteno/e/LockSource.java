package de.lanteno.e;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * Read-write locks of the items of one type, one lock per item.
 */
public interface LockSource<T> {

    ReadWriteLock lockFor(T key);
}
