package de.lanteno.prores;

import de.lanteno.jni.FunctionPointer;

/**
 * Function pointer type that defines a "queue now below low water level" callback
 *
 */
// typedef void (*ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback)(PRPersistentTrackID trackID);
@FunctionPointer
public interface ProResFileWriter$ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback {
    /**
     * trackId is the PRPersistentTrackID returned by addTrack. It pairs with
     * ProResFileWriterIsTrackQueueAboveHighWaterLevel.
     */
    void nowBelowLowWaterLevel(int trackId);

}
