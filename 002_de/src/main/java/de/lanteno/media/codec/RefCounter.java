package de.lanteno.media.codec;

/** Reference counter. */
public class RefCounter {

    /**
     * Has no synchronization of its own. MediaBuffer updates it under its lock.
     */
    private long count;

    /** Returns the current number of 'users' of the owning instance. */
    public long get() {
        return count;
    }

    /** Increase the reference counter by a new user. */
    long increment() {
        return ++count;
    }

    /** Decrease the reference counter by one user. */
    long decrement() {
        return --count;
    }
}
