/*
 * Checked exception carrying a raw native handle value, read back through getHandle.
 */
package de.lanteno.jni.win32;

public class NativeHandleException extends Exception {

    private long handle;

    NativeHandleException(long handle) {
        this.handle = handle;
    }
    
    public long getHandle() {
        return handle;
    }
}
