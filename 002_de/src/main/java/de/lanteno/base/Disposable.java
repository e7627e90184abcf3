package de.lanteno.base;

/**
 * Objects implementing this interface are expected to know how to destroy themselves.
 */
public interface Disposable {

    /**
     * Dispose of self.
     * Should be called after no longer using the object so the object can release
     * any system resources it might have.
     */
    void dispose();
}
