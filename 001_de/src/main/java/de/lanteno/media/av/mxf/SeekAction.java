package de.lanteno.media.av.mxf;

/**
 * Counts the packets of one file into its {@link FileStats} while {@link StatsAnalyzer} parses it.
 */
class SeekAction implements MxfPredicate {

    final StatsAnalyzer owner;
    final FileStats stats;

    SeekAction(StatsAnalyzer owner, FileStats stats) {
        this.owner = owner;
        this.stats = stats;
    }

    @Override
    public boolean accept(MxfElement metadata) {
        if (metadata instanceof SystemItem) {
            stats.numSystemItems++;
        } else if (metadata instanceof BodyPartition) {
            stats.numBodyPartitions++;
        } else if (metadata instanceof FooterPartition) {
            stats.numFooterPartitions++;
        } else if (metadata instanceof PartitionPack) {
            stats.numHeaderPartitions++;
        } else if (metadata instanceof IndexSegment) {
            stats.numIndexTableSegments++;
        } else if (metadata instanceof Fill) {
            stats.numFillElements++;
        } else if (metadata instanceof EssenceElement) {
            stats.numEssenceElements++;
        } else if (metadata instanceof RandomIndexPack) {
            // the random index pack closes a complete file
            stats.complete = true;
        }
        return true;
    }
}
