/*
 * Holds per-file parse counters and timing, filled in by other classes through package-private
 * fields; toString turns them into a one-line summary.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.storage.MediaFile;

class FileStats
{
    private final MediaFile item;

    FileStats( final MediaFile item )
    {
        this.item = item;
    }

    int systemItems = 0;
    int headerPartitions = 0;
    int bodyPartitions = 0;
    int footerPartitions = 0;
    int indexTableSegments = 0;
    int essenceElements = 0;
    int fillElements = 0;
    boolean hasRip;
    long parseTimeMillis = 0;
    double megabytesPerSecond;

    /**
     * Zero counters are left out, and the RIP marker appears only when hasRip is set. The file
     * name, parse time and throughput are always printed. Example: with bodyPartitions 3,
     * parseTimeMillis 120 and megabytesPerSecond 250.0, the result is "FileStats{item=<name>,
     * numBodyPartitions=3, parseTime=120, 250.0 mb/s}".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( "FileStats{" );
        sb.append( "item=" ).append( item.getName() );
        if ( headerPartitions > 0 )
        {
            sb.append( ", numHeaderPartions=" ).append( headerPartitions );
        }
        if ( bodyPartitions > 0 )
        {
            sb.append( ", numBodyPartitions=" ).append( bodyPartitions );
        }
        if ( footerPartitions > 0 )
        {
            sb.append( ", numFooterPartitions=" ).append( footerPartitions );
        }
        if ( fillElements > 0 )
        {
            sb.append( ", numFillElements=" ).append( fillElements );
        }
        if ( essenceElements > 0 )
        {
            sb.append( ", numEssenceElements=" ).append( essenceElements );
        }
        if ( indexTableSegments > 0 )
        {
            sb.append( ", numIndexTableSegments=" ).append( indexTableSegments );
        }
        if ( systemItems > 0 )
        {
            sb.append( ", numSystemItems=" ).append( systemItems );
        }
        if ( hasRip )
        {
            sb.append( ", RIP" );
        }
        sb.append( ", parseTime=" ).append( parseTimeMillis );
        sb.append( ", " ).append( megabytesPerSecond ).append( " mb/s" );
        sb.append( '}' );
        return sb.toString();
    }
}
