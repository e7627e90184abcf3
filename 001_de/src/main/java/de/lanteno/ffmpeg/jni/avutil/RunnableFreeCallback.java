/*
 * Adapts a Runnable to the buffer free callback, running the task on each free call.
 */
package de.lanteno.ffmpeg.jni.avutil;

class RunnableFreeCallback implements AVUtilLib.FreeAVBufferCallback {

    private final Runnable task;

    RunnableFreeCallback(final Runnable task) {
        this.task = task;
    }

    @Override
    public void free() {
        this.task.run();
    }

}
