/*
 * Collects per-file parse statistics. parseAll walks a folder with FileStatsVisitor, which calls
 * parseFile for each matching file. parseFile streams the file through KlvParser with an
 * ElementCounter filling a FileStats. main runs either path on a command-line argument and prints
 * the results.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.files.FileVolume;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsParser
{
    static Logger log = LoggerFactory.getLogger( StatsParser.class );

    public List<FileStats> parseAll( final Folder folder )
    {
        final ArrayList<FileStats> stats = Lists.newArrayList();
        folder.visit( new FileStatsVisitor( this, stats ) );

        return stats;
    }

    /**
     * SneakyThrows lets checked exceptions from opening or closing the file propagate without
     * being declared.
     */
    @SneakyThrows
    public FileStats parseFile( final RegularFile item )
    {
        System.out.println( "Processing " + item.getName() );
        final RandomAccessFile raf = new RandomAccessFile( FileUtils.fileFor( (RegularFile) item ).getAbsolutePath(), "r" );
        final FileChannel channel = raf.getChannel();
        try
        {
            final long size = item.size();
            final FileStats stats = new FileStats( item );
            final Stopwatch stopwatch = Stopwatch.createStarted();
            KlvParser.parseChannel( channel, new ElementCounter( this, stats ) );
            // Clamped to at least 1 ns so the throughput division below never divides by zero.
            final long elapsedNanos = Math.max( 1L, stopwatch.elapsed( TimeUnit.NANOSECONDS ) );
            stats.parseTimeMillis = TimeUnit.NANOSECONDS.toMillis( elapsedNanos );
            // Megabytes (10^6 bytes) over elapsed seconds: 500,000,000 bytes in 2,000,000,000 ns
            // gives 500 / 2 = 250.0.
            stats.megabytesPerSecond = ( (double) size / 1e6 ) / ( elapsedNanos / 1e9 );

            return stats;
        }
        finally
        {
            // With swallowIOException true, close failures are logged and suppressed, so they
            // cannot hide a result or an earlier exception. The channel is closed before its file.
            Closeables.close( channel, true );
            Closeables.close( raf, true );
        }
    }

    public static void main( String[] args )
    {
        Preconditions.checkArgument( args.length > 0, "No file or directory given to parse" );

        File fileOrDir = new File( args[0] );
        // A directory is opened as a volume and every matching file below it is parsed; any other
        // path is treated as a single file.
        if ( fileOrDir.isDirectory() )
        {
            final Volume volume = FileVolume.open( fileOrDir, true );

            final List<FileStats> fileStats = new StatsParser().parseAll( volume.getRoot() );
            for ( FileStats stats : fileStats )
            {
                System.out.println( stats );
            }
        }
        else
        {
            RegularFile file = FileUtils.toItem( fileOrDir );
            FileStats stats = new StatsParser().parseFile( file );
            System.out.println( stats );
        }
    }

}
