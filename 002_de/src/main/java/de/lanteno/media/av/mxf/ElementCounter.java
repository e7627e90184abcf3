/*
 * Counts parsed elements by type into a FileStats instance while accepting every element, so it
 * observes the stream without filtering it.
 */
package de.lanteno.media.av.mxf;

class ElementCounter implements MxfPredicate
{
    final FileStats stats;
    final StatsAnalyzer parser;

    ElementCounter( final StatsAnalyzer parser, final FileStats stats )
    {
        this.parser = parser;
        this.stats = stats;
    }

    @Override
    public boolean accept( final MxfElement e )
    {
        // Only the first matching branch runs, so each element raises at most one counter. A
        // RandomIndexPack sets the completeness flag instead of counting.
        if ( e instanceof SystemItem )
        {
            stats.numSystemItems++;
        }
        else if ( e instanceof SoundDescriptor )
        {
            stats.numHeaderPartitions++;
        }
        else if ( e instanceof BodyPartition )
        {
            stats.numBodyPartitions++;
        }
        else if ( e instanceof FooterPartition )
        {
            stats.numFooterPartitions++;
        }
        else if ( e instanceof IndexSegment )
        {
            stats.numIndexTableSegments++;
        }
        else if ( e instanceof Fill )
        {
            stats.numFillElements++;
        }
        else if ( e instanceof EssenceElement )
        {
            stats.numEssenceElements++;
        }
        else if ( e instanceof RandomIndexPack )
        {
            stats.complete = true;
        }

        // Returns true for every element, including one that matches no branch.
        return true;
    }
}
