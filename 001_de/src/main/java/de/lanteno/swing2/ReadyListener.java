package de.lanteno.swing2;

/**
 * Each call gets its own Completion, which reports how the listener finished.
 */
public interface ReadyListener {
    
    /**
     * @param e
     *            The event that caused the call.
     * @param completion
     *            The completion callback, on which either
     *            {@link Completion#complete()} or {@link Completion#cancel()}
     *            is called.
     */
    public void onReady(ReadyEvent e, Completion completion);
}
