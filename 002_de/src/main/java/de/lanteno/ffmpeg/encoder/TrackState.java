package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp;

/**
 * Plain mutable record with public fields and no checks. Callers set and read the fields directly.
 */
class TrackState {
    
    public TimeBase type;
    public Timestamp start;
    public Timestamp end;
    
    public long timestamp;
    public int flags;

}
