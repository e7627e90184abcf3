/*
 * Unwraps a metadata-extraction or transcoding failure to the exception beneath it. Any other
 * throwable, or one without a cause, comes back unchanged.
 */
package de.lanteno.me.exception;

import de.lanteno.media.av.pipeline.PipelineFailedException;

import jakarta.annotation.Nonnull;

public class Exceptions {

    @Nonnull
    public static Throwable extractCause(@Nonnull Throwable e) {
        if (e instanceof MetaDataExtractionFailedException || e instanceof TranscodingFailedException) {
            Throwable cause = e.getCause();
            if (cause != null) {
                // At most one more wrapper is skipped. A PipelineFailedException with a cause, or
                // an exact RuntimeException (not a subclass) with a cause, yields that inner
                // cause.
                if (cause instanceof PipelineFailedException && cause.getCause() != null) {
                    return cause.getCause();
                }
                if (cause.getClass() == RuntimeException.class && cause.getCause() != null) {
                    return cause.getCause();
                }
                return cause;
            }
        }
        return e;
    }
}
