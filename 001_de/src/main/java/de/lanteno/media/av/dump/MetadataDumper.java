/*
 * Debug filter that accepts every stream and, for each buffer, parses the stream headers in its
 * first sub-buffer and prints each one to standard error under a line with the buffer's PTS,
 * followed by a blank line.
 */
package de.lanteno.media.av.dump;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.mpeg.header.HeaderParser;
import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.streams.Stream2;

public class MetadataDumper extends BaseFilter {

  @Override
  public StageResult configure(Stream2 stream) {
    return StageResult.of(FrameFilter.Action.APPLY);
  }

  @Override
  public MediaBuffer process(MediaBuffer buffer) {
    Iterable<StreamHeader> meta = HeaderParser.readAll(buffer.getBuffer(0));
    System.err.println("Metadata for PTS " + buffer.getPts());
    for (StreamHeader e : meta) {
      System.err.println(e.read());
    }
    System.err.println();

    return buffer.retain();
  }
}
