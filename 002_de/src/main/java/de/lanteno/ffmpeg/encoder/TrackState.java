/*
 * Plain mutable holder of a track's time base, start, end, timestamp and flags.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;

class TrackState {
    
    public TimeBase type;
    public Timestamp2 start;
    public Timestamp2 end;
    
    public long timestamp;
    public int flags;

}
