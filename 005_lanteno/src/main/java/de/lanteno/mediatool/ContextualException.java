/*
 * Checked exception that pairs a caught exception with the LoadMode it happened under, read back
 * through its two getters.
 */
package de.lanteno.mediatool;

import de.lanteno.solr.LoadMode;

public class ContextualException extends Exception {
    private final Exception cause;
    private final LoadMode context;

    public ContextualException(Exception cause, LoadMode context) {
        this.cause = cause;
        this.context = context;
    }

    public Exception getException() {
        return cause;
    }

    public LoadMode getContext() {
        return context;
    }
}
