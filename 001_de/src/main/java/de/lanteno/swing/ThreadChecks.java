package de.lanteno.swing;

import javax.swing.SwingUtilities;

/**
 * Helper methods for verifying if code is running in the swing event thread.
 */
public class ThreadChecks {

    /**
     * Throws IllegalArgumentException when called off the event dispatch thread.
     */
    public static void assertEventDispatchThread() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalArgumentException("Calling thread is not EDT");
        }
    }

    /**
     * Throws IllegalArgumentException when called on the event dispatch thread.
     */
    public static void assertNotEventDispatchThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalArgumentException("Calling thread is EDT");
        }
    }

}
