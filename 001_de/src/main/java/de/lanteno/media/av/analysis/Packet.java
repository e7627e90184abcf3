/*
 * Represents one packet of a stream together with its codec sample. It derives a bit rate from the
 * packet's byte count and codec duration, and maps its bytes to a pkt_ file in the stream folder.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public class Packet extends Sample {

    final AnalysisResult owner3;

    private de.lanteno.media.av.streams.Sample codec;

    Packet(AnalysisResult owner, Stream2 stream, int index, de.lanteno.media.av.streams.Sample codec, TimeValue timebase, long timestamp) {
        super(owner, stream, index, timebase, timestamp);
            this.owner3 = owner;

        this.codec = codec;
    }

    public de.lanteno.media.av.streams.Sample getCodec() {
        return codec;
    }

    public long  getDuration() {
        // Returns bits per second from the stored byte count: 1000 bytes with a 40 ms codec
        // duration give 1000*8*1000/40 = 200000. Indefinite, invalid or zero durations yield 0
        // instead of dividing.
        return codec.getDurationValue().isIndefinite()
                || codec.getDurationValue().isInvalid()
                || codec.getDurationValue().equals(TimeValue.ZERO) ? 0L : timestamp * 8L * 1000L/ codec.getDurationValue().toMillis();
    }


    @Override
    public RegularFile getDataFile() {
        return getStreamDir().resolveFile("pkt_" + getIndexFormat().format(index) + ".dat");
    }


}
