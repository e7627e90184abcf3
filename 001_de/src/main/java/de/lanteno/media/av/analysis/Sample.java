/*
 * Holds what every analysis sample shares: stream, index, byte count, timebase and an optional MD5
 * digest. It places each sample's files in a stream_<trackId> folder under the owner's data folder
 * and creates that folder on demand. Subclasses supply only the file name through getDataFile,
 * built from getStreamDir and the six-digit getIndexFormat.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.text.NumberFormat;

public abstract class Sample {


    protected final Stream2 stream;
    protected final int index;
    protected final long /* bytes */ timestamp;
    /**
     * Null until setDigest is called; getDigest returns this array itself, not a copy.
     */
    protected byte[] digest; // MD5
    protected final TimeValue timebase;


    final AnalysisResult owner;


    Sample(AnalysisResult owner, Stream2 stream, int index, TimeValue timebase, long timestamp) {
        this.owner = owner;
        // A null stream throws NullPointerException before the timebase check below reads it.
        Preconditions.checkNotNull(stream, "stream required");
        // A finite timebase must be expressed in the unit returned by the stream's getTimeBase();
        // non-finite timebases skip the check.
        Preconditions.checkState(!timebase.isFinite() || timebase.timebase.equals(stream.getTimeBase()),
                "timebase does not match, was %s, expected %s", timebase.timebase, stream.getTimeBase());
        this.stream = stream;
        this.index = index;
        this.timestamp = timestamp;
        this.timebase = timebase;

    }

    public Stream2 getStream() { return stream; }

    public int  getIndex() { return index; }

    public byte[] getDigest() {
        return digest;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TimeValue getTimebase() {
        return timebase;
    }


    void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public abstract RegularFile getDataFile();


    /**
     * Creates the stream_<trackId> folder on first use.
     */
    protected Folder getStreamDir() {
        Folder streamDir = owner.dataFolder.resolveFolder("stream_" + stream.getTrackId());
        if (!streamDir.exists()) {
            streamDir.create();

        }
        return streamDir;
    }

    /**
     * Builds a new formatter on each call that pads to six digits without grouping: 42 gives
     * 000042, while 1234567 keeps all seven digits.
     */
    protected NumberFormat getIndexFormat() {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(6);
        nf.setGroupingUsed(false);
        return nf;
    }
}
