/*
 * Wraps a native object pointer as a process-job handle through IUnknown.
 */
package de.lanteno.braw;

public class ProcessJob extends IUnknown {
    ProcessJob(long objPtr) {
        super(objPtr);
    }
}
