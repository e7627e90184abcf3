/*
 * Gathers per-file MXF statistics for a folder tree or for a single file. collectStats hands
 * traversal to StatsVisitor, which calls analyze for each MXF file. analyze maps the file through
 * MxfReader.parseChannel with an ElementCounter filling a FileStats, times the parse and derives
 * throughput. main picks the folder or single-file path from its argument.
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
import de.lanteno.file.FileVolume;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsAnalyzer {

    static Logger logger = LoggerFactory.getLogger(StatsAnalyzer.class);

    public List<FileStats> collectStats(Folder folder) {
        List<FileStats> stats = Lists.newArrayList();
        folder.accept(new StatsVisitor(this, stats));
        return stats;
    }


    @SneakyThrows
    public FileStats analyze(RegularFile file) {
        System.out.println("Processing " + file.getName());
        final RandomAccessFile mxfFile = new RandomAccessFile(FileUtils.fromResource(file).getAbsolutePath(), "");
        final FileChannel channel = mxfFile.getChannel();
        try {

            // The size comes from the resource, not from the channel, and is the byte count used
            // for throughput.
            long length = file.getSize();

            FileStats stats = new FileStats(file);

            Stopwatch sw = Stopwatch.createStarted();
            MxfReader.parseChannel(channel, new ElementCounter(this, stats));
            // Clamped to at least 1 ns so that the throughput division never divides by zero.
            long elapsedNanos = Math.max(1L, sw.elapsed(TimeUnit.NANOSECONDS));
            // Truncated to whole milliseconds, so a parse under 1 ms records 0.
            stats.parseTime = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);
            // Bytes per millisecond: 10,000,000 bytes in 2,000,000,000 ns gives 2000 ms and a
            // throughput of 5000.
            stats.throughput = ((double) length) / (elapsedNanos / 1e6);

            return stats;
        } finally {
            // Closes the channel before its file. With swallowing on, Guava logs and drops an
            // IOException from close, so it does not replace the result or an earlier exception.
            Closeables.close(channel, true);
            Closeables.close(mxfFile, true);
        }

    }

    public static void main(String[] args) {
        Preconditions.checkArgument(args.length > 0, "No file or directory given to parse");

        File file = new File(args[0]);
        // A directory is opened as a volume and every MXF file under it is analysed; anything else
        // is treated as a single file.
        if (file.isDirectory()) {
            // parse the whole folder
            Volume volume = FileVolume.open(file, true);
            List<FileStats> stats = new StatsAnalyzer().collectStats(volume.getRoot());
            for (FileStats stat : stats) {
                System.out.println(stat);
            }
        } else {
            // parse single file
            RegularFile item = FileUtils.toItem(file);
            FileStats stats = new StatsAnalyzer().analyze(item);
            System.out.println(stats);
        }

    }

}
