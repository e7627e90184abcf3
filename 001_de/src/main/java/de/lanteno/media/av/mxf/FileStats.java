/*
 * Collects counts of each kind of MXF element seen in one file, plus parse time and throughput,
 * and prints them with zero counts left out.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.RegularFile;

class FileStats {

    private final RegularFile item;

    FileStats(RegularFile item) {
        this.item = item;
    }

    /**
     * Package-visible counters that start at 0 and are raised by whatever visitor is given this
     * object during parsing.
     */
    int numSystemItems = 0;
    int numHeaderPartitions = 0;
    int numBodyPartitions = 0;
    int numFooterPartitions = 0;
    int numIndexTableSegments = 0;
    int numEssenceElements = 0;
    int numFillElements = 0;
    boolean complete;
    /**
     * Parse time in milliseconds; throughput is bytes per millisecond, as StatsAnalyzer.analyze
     * computes it.
     */
    long parseTime = 0;
    double throughput;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileStats{");
        sb.append("item=").append(item.getName());
        // Each counter is appended only when positive, so a file with no body partitions shows no
        // body-partition entry.
        if (numHeaderPartitions > 0)
            sb.append(", numHeaderPartions=").append(numHeaderPartitions);
        if (numBodyPartitions > 0)
            sb.append(", numBodyPartitions=").append(numBodyPartitions);
        if (numFooterPartitions > 0)
            sb.append(", numFooterPartitions=").append(numFooterPartitions);
        if (numFillElements > 0)
            sb.append(", numFillElements=").append(numFillElements);
        if (numEssenceElements > 0)
            sb.append(", numEssenceElements=").append(numEssenceElements);
        if (numIndexTableSegments > 0)
            sb.append(", numIndexTableSegments=").append(numIndexTableSegments);
        if (numSystemItems > 0)
            sb.append(", numSystemItems=").append(numSystemItems);
        if (complete)
            sb.append("");
        // The timing fields are always printed, even when zero.
        sb.append(", parseTime=").append(parseTime);
        sb.append(", ").append(throughput).append("");
        sb.append('}');
        return sb.toString();
    }
}
