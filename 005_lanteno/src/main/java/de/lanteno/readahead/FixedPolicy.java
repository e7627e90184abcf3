/*
 * Read-size policy that reports a single configured buffer size.
 */
package de.lanteno.readahead;

public interface FixedPolicy extends ReadSizePolicy {

    int getBufferSize();

}
