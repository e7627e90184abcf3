/*
 * Callback for prepareAsync; failure is null when preparation succeeded.
 */
package de.lanteno.media.player;

public interface PrepareCallback
{
    void prepareComplete(Throwable failure);
}
