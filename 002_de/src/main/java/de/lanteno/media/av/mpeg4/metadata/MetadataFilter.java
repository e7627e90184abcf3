/*
 * A filter that applies to every track. For each media buffer it hands the first byte buffer to
 * CFTypeFactory.parseUnits, parses each unit and prints the results to standard error under the
 * buffer's PTS, then passes the input on.
 */
package de.lanteno.media.av.mpeg4.metadata;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.format.mpeg4.CFTypeFactory;
import de.lanteno.media.av.format.mpeg4.Mpeg4Unit;
import de.lanteno.media.av.info.MediaTrack;

import java.nio.ByteBuffer;

public class MetadataFilter extends BaseFilter {
    @Override
    public FilterResult evaluate(MediaTrack info) {
        return FilterResult.of(FilterAction.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer in) {
        final ByteBuffer buffer = in.getBuffer(0);

        final Iterable<Mpeg4Unit> units = CFTypeFactory.parseUnits(buffer);

        System.err.println("Metadata for PTS " + in.getPts());
        for (Mpeg4Unit unit : units) {
            System.err.println(unit.parse());
        }
        System.err.println();

        // Hands back the input through retain() rather than building a new buffer.
        return in.retain();
    }
}
