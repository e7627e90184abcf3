/*
 * Accumulates per-stream packet statistics. Each addPacket counts the packet, adds its byte count,
 * adds its codec duration to timebase, and updates the smallest, largest and overall rate in bits
 * per second.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public class StreamStats {

    final AnalysisResult owner;

    protected final Stream2 stream;

    private long minDuration;

    private long maxDuration;

    private long averageBitrate;

    private long totalBytes;

    TimeValue timebase;

    private int count;

    StreamStats(AnalysisResult owner, Stream2 stream) {
        this.owner = owner;
        // -1 marks that no packet has been seen yet, so the first addPacket always sets the
        // minimum.
        minDuration = -1;
        this.stream = stream;
        timebase = TimeValue.of(0, stream.getTimeBase());
    }

    void addPacket(Packet packet) {
        count++;
        totalBytes += packet.getTimestamp();
        TimeValue duration = packet.getCodec().getDurationValue();
        timebase = timebase.plus(duration);
        // Rate of this packet alone: 5000 bytes over 0.04 s give 1000000.
        long bitrate = (long) (((packet.getTimestamp() * (long) 8) / duration.getSeconds()));
        if (minDuration < 0 || bitrate < minDuration) {
            minDuration = bitrate;
        }
        if (bitrate > maxDuration) {
            maxDuration = bitrate;
        }

        // Recomputed from the running totals, so it weighs packets by duration rather than
        // averaging the per-packet rates.
        averageBitrate = (long) ((totalBytes * 8L) / timebase.getSeconds());
    }

    public long getMinDuration() { return minDuration; }

    public long getAverageBitrate() { return averageBitrate; }

    public long getMaxDuration() { return maxDuration; }

    public long getTotalBytes() { return totalBytes; }

    public TimeValue getTimebase() {
        return timebase;
    }

    public int getCount() { return count; }

    public Stream2 getStream() { return stream; }





}
