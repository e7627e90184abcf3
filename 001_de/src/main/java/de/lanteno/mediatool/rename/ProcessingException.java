/*
 * Checked exception for a failed rename step. It carries a pair of RegularFiles and a
 * ResourceException cause.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Pair;
import de.lanteno.base.ResourceException;
import de.lanteno.content.RegularFile;

public class ProcessingException extends Exception {

    private final Pair<RegularFile, RegularFile> function;

    public ProcessingException(String message, Pair<RegularFile, RegularFile> function,
            ResourceException cause) {
        super(message, cause);
        this.function = function;
    }

    public Pair<RegularFile, RegularFile> getFunction() {
        return function;
    }

    /**
     * The cause is fixed by Throwable's constructor, and initCause cannot replace it afterwards,
     * so the cast only sees a ResourceException or null.
     */
    public synchronized ResourceException getTypedCause() {
        return (ResourceException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        // getTypedCause reads super.getCause(), so this override does not call itself recursively.
        return getTypedCause();
    }
}
