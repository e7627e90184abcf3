/*
 * Record of one written sample: its stream plus the presentation time, decode time and duration
 * read from the sample at construction.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public class Packet
{

    private Stream2 stream;
    private TimeValue pts;
    private TimeValue dts;
    private TimeValue duration;

    Packet(final Stream2 stream, final Sample sample)
    {
        this.stream = stream;
        this.pts = sample.getPresentationTime();
        this.dts = sample.getDecodeTime();
        this.duration = sample.getDurationValue();
    }

    @Override
    public String toString()
    {
        // The stream is shown by track id and media-type short code rather than in full.
        return "Pkt [" +
            "s=" + stream.getTrackId() + " (" + stream.getMediaType().getShortCode() + ") " +
            "pts=" + pts + ", " +
            "dts=" + dts + ", " +
            "dur.=" + duration +
            "]";
    }
}
