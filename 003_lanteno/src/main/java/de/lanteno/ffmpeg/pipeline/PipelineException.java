/*
 * Unchecked exception whose message is built with String.format.
 */
package de.lanteno.ffmpeg.pipeline;

public class PipelineException extends RuntimeException {
    PipelineException(final String format, final Object... args) {
        super(String.format(format, args));
    }
}
