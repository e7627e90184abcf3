/*
 * Walks a folder tree. For each file whose type equals ContentType2.SYSTEM, it runs the parser and
 * appends the resulting stats to the list given at construction.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.storage.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.util.List;

class FileStatsVisitor extends ResourceVisitor
{
    final List stats;
    final StatsParser parser;

    FileStatsVisitor( final StatsParser parser, final List<FileStats> stats )
    {
        this.parser = parser;
        this.stats = stats;
    }

    @Override
    public VisitResult visitFile( final RegularFile resource )
    {
        if ( ContentType2.SYSTEM.equals( resource.getType() ) )
        {
            try
            {
                final FileStats fileStats = parser.parseFile( resource );
                StatsParser.log.debug( "Got stats {}", fileStats );
                stats.add( fileStats );
            }
            catch ( final Exception e )
            {
                // Failures are reported per file and swallowed, so one unreadable file does not
                // stop the walk or drop stats already gathered.
                System.err.println( "Error processing " + resource.getName() );
                e.printStackTrace();
            }
        }

        // The parent's visitFile result decides how the walk continues.
        return super.visitFile( resource );
    }
}
