/*
 * Builds the text report of a file-system scan from counters and timings held in package-private
 * fields, which callers fill in before calling toString. The four constructor flags pick which
 * sections the report contains. The root path line is always written. The folder and file
 * statistics, the average access time, and the list of performance samples each appear only when
 * their flag is set. Each value is formatted through a localized resource template and followed by
 * the platform line separator.
 */
package de.lanteno.mediatool.actions;

import com.google.common.collect.Lists;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.av.metadata.AvMetadata;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.vfs.ByteUnit;

import java.util.List;

class FileSystemStats {
    /**
     * Printed on the first line of every report, whatever the flags are.
     */
    String rootPath;
    int folderCount = 0;
    int fileCount = 0;
    long totalSize = 0;
    /**
     * Formatted as given, not derived from folderCount and fileCount here.
     */
    double averageFilesPerFolder = 0;
    long averageListingTime = 0;
    long totalTime = 0;
    long averageAccessTime = 0;
    long totalListingTime = 0;
    int errorCount = 0;
    double filesPerSecond = 0.0;

    /**
     * Starts empty, so if no samples are added, the performance section has a header and no sample
     * lines.
     */
    List<PerformanceSample> performanceItems = Lists.newArrayList();
    private boolean showFolderStats;
    private boolean showAccessTime;
    private boolean showPerformance;
    /**
     * Stored but not read by toString.
     */
    boolean verbose;

    public FileSystemStats(boolean showFolderStats, boolean showAccessTime, boolean showPerformance, boolean verbose) {
        this.showFolderStats = showFolderStats;
        this.showAccessTime = showAccessTime;
        this.showPerformance = showPerformance;
        this.verbose = verbose;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The root path line has no flag and is always the first line.
        result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.RootPathURI", new Object[]{rootPath}));
        result.append(LineSeparators.lineSeparator());
        // Everything in this block, including total time, files per second and the error count, is
        // hidden when showFolderStats is false.
        if(showFolderStats) {
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumFolders", new Object[]{folderCount}));
            result.append(LineSeparators.lineSeparator());
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumFiles", new Object[]{fileCount}));
            result.append(LineSeparators.lineSeparator());
            // The same unit object converts the value and supplies its label, so the number and
            // the label always agree.
            ByteUnit unit = ByteUnit.forBytes(totalSize);
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.TotalSize", new Object[]{unit.convert(totalSize), unit.getLabel()}));
            result.append(LineSeparators.lineSeparator());
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFilesPerFolder", new Object[]{averageFilesPerFolder}));
            result.append(LineSeparators.lineSeparator());
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFileListingTime", new Object[]{averageListingTime}));
            result.append(LineSeparators.lineSeparator());
            // totalTime is not printed raw: it goes through AvMetadata.of(...).inSeconds() before
            // formatting.
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.TotalTime", new Object[]{AvMetadata.of(totalTime).inSeconds()}));
            result.append(LineSeparators.lineSeparator());
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.FilesPerSecond", new Object[]{filesPerSecond}));
            result.append(LineSeparators.lineSeparator());
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumErrors", new Object[]{errorCount}));
            result.append(LineSeparators.lineSeparator());
        }

        if(showAccessTime) {
            result.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFileAccessTime", new Object[]{averageAccessTime}));
            result.append(LineSeparators.lineSeparator());
        }

        if(showPerformance) {
            // The result of MediaTool.KEPT_CRASH_LOG_COUNT() only chooses between two header
            // texts; the samples listed below are the same either way.
            if (MediaTool.KEPT_CRASH_LOG_COUNT()) {
                result.append(Resources.getString("Navigator.FileSystemStatsDialog.ResultsDialog.IOPerformance"));
            } else {
                result.append(Resources.getString("Navigator.FileSystemStatsDialog.ResultsDialog.WritePerformance"));
            }
            result.append(LineSeparators.lineSeparator());
            // Each sample goes on its own line, indented by one tab, in list order.
            performanceItems.forEach((item) -> {
                result.append("\t");
                result.append(item.toDisplayString());
                result.append(LineSeparators.lineSeparator());
            });
        }
        return result.toString();
    }
}
