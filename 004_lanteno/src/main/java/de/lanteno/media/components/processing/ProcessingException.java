/*
 * Checked exception for failures of a processing run, with an optional cause.
 */
package de.lanteno.media.components.processing;

public class ProcessingException extends Exception {

    public ProcessingException(final String s) {
        super(s);
    }

    public ProcessingException(final String s, final Throwable t) {
        super(s, t);
    }
}
