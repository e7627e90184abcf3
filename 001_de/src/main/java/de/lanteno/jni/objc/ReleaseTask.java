/*
 * Releases one native Objective-C handle when run, and does nothing for a zero handle.
 */
package de.lanteno.jni.objc;

class ReleaseTask implements Runnable
{

    private long handle;

    ReleaseTask(long handle) {
        this.handle = handle;
    }

    @Override
    public void run() {
        if(handle != 0) {
            id.release0(handle);
        }
    }
}
