/*
 * Counts references without synchronization; ReadAheadBuffer updates the count while holding its
 * own lock.
 */
package de.lanteno.readahead;

public class RefCounter {

    private long count = 0;

    public long getCount() {
        return count;
    }

    void increment() {
        ++count;
    }

    long decrement() {
        return --count;
    }

}
