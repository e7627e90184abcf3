package de.lanteno.media.av.mxf;

class ElementCounter implements MxfPredicate
{
    final FileStats stats;
    final StatsParser parser;

    ElementCounter( final StatsParser parser, final FileStats stats )
    {
        this.parser = parser;
        this.stats = stats;
    }

    @Override
    public boolean accept( final MxfElement e )
    {
        if ( e instanceof SystemItem )
        {
            stats.systemItems++;
        }
        else if ( e instanceof SoundDescriptor )
        {
            stats.headerPartitions++;
        }
        else if ( e instanceof BodyPartition )
        {
            stats.bodyPartitions++;
        }
        else if ( e instanceof FooterPartition )
        {
            stats.footerPartitions++;
        }
        else if ( e instanceof IndexSegment )
        {
            stats.indexTableSegments++;
        }
        else if ( e instanceof Fill )
        {
            stats.fillElements++;
        }
        else if ( e instanceof EssenceElement )
        {
            stats.essenceElements++;
        }
        else if ( e instanceof RandomIndexPack )
        {
            stats.hasRip = true;
        }

        return true;
    }
}
