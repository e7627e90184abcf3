/*
 * Represents one audio sample of an analysis result. It keeps its owner and its stream, and
 * locates its stored bytes as a raw_ file inside the per-track stream folder.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public class AudioSample extends MediaSample {

    final AnalysisResult owner5;

    AudioSample(AnalysisResult owner, Stream2 stream, int index, TimeValue timebase, long timestamp) {
        super(owner, stream, index, timebase, timestamp);
        this.owner5 = owner;

    }

    public AudioStream getAudioStream() {
        return (AudioStream) getStream();
    }


    @Override
    public RegularFile getDataFile() {
        // Index 42 resolves to raw_000042.dat in stream_<trackId>.
        return getStreamDir().resolveFile("raw_" + getIndexFormat().format(index) + ".dat");
    }

}
