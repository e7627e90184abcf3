/*
 * Summary totals plus each seek-started block's offset and read sizes from one recorded channel.
 */
package de.lanteno.recording;

import java.util.List;

public record AccessRecord(Totals totals, List<Block> blocks) {

    public record Totals(long size, long blockCount, long readCount, long bytesRead) {}

    public record Block(long offset, List<Integer> readSizes) {}
}
