/*
 * Frame filter that applies to every track and prints each frame's stream headers to standard
 * error under the frame's PTS. process2 parses the headers in the frame's first buffer, skips
 * slice headers, prints the result of read() for the rest and returns the frame unchanged.
 */
package de.lanteno.media.av.mpeg.header.print;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.mpeg.header.HeaderParser;
import de.lanteno.media.av.mpeg.header.SliceHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.stream.Track;

/**
 * Print any metadata from frames.
 */
public class MetadataPrinter extends BaseFilter {

    @Override
    public FrameFilter.Decision configure(Track track) {
        return FrameFilter.Decision.of(FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process2(MediaBuffer frame) {
        Iterable<StreamHeader> headers = HeaderParser.readAll(frame.getBuffer(0));
        System.err.println("Metadata for PTS " + frame.getPts());
        for (StreamHeader header : headers) {
            // Slice headers are skipped, because their read() parses nothing past the start code.
            if (header instanceof SliceHeader) continue;
            System.err.println(header.read());
        }
        System.err.println();
        return frame;
    }
}
