/*
 * Supplies a read-write lock for a given key of type T.
 */
package de.lanteno.lock;

import java.util.concurrent.locks.ReadWriteLock;

public interface LockFactory<T>
{
  ReadWriteLock lockFor(T id);
}
