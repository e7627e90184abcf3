package de.lanteno.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the event dispatch thread.
 */
public final class SwingThreads {

    private SwingThreads() {
    }

    /**
     * Runs the task on the event dispatch thread and returns when it is done; on that thread it
     * runs at once.
     */
    public static void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeAndWait(task);
        }
    }
}
