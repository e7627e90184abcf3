package de.lanteno.prores;

import de.lanteno.jni.FunctionPointer;

/**
 * Function pointer type that defines a completed callback
 */
// typedef void (*ProResFileWriterCompletedCallback)();
@FunctionPointer
public interface ProResFileWriter$ProResFileWriterCompletedCallback {
    /**
     * Takes no arguments, unlike the failed callback, which receives an error code.
     */
    void writerCompleted();
}
