/*
 * Wraps a native object pointer as a process-result handle through IUnknown.
 */
package de.lanteno.braw;

public class ProcessResult extends IUnknown {
    ProcessResult(long objPtr) {
        super(objPtr);
    }
}
