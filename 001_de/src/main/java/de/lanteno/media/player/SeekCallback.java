/*
 * Callback given the position a seek reached and an exact-match flag.
 */
package de.lanteno.media.player;

import de.lanteno.media.av.time.TimeValue;

public interface SeekCallback
{
    void seekComplete(TimeValue position, boolean exactMatch);
}
