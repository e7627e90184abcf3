/*
 * Receives a decode job and its status once the decoder reports on it.
 */
package de.lanteno.red;

/**
 * Decode callback
 */
public interface DecodeCallback
{
    void decodeCallback(R3DDecodeJob job, R3DStatus status);
}
