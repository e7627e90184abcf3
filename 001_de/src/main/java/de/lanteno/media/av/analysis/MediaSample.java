/*
 * Abstract layer between Sample and the audio and video sample types, adding only its own
 * reference to the owning analysis result.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public abstract class MediaSample extends Sample {

    final AnalysisResult owner2;

    MediaSample(AnalysisResult owner, Stream2 stream, int index, TimeValue timebase, long timestamp) {
        super(owner, stream, index, timebase, timestamp);
        this.owner2 = owner;

    }


}
