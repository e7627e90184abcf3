package de.lanteno.prores;

import de.lanteno.jni.FunctionPointer;

// @formatter:off
// typedef void (*ProResFileWriterFailedCallback)(int err);
// @formatter:on
@FunctionPointer
public interface ProResFileWriter$ProResFileWriterFailedCallback {
    /**
     * Called when the writer has failed
     *
     * @param err [in] - An error code
     */
    void writerFailed(int err);
}
