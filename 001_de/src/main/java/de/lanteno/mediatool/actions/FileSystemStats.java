/*
 * Collects the results of a file-system statistics run and formats them as localized,
 * line-separated text. Its package-visible fields are written from outside the class. The include
 * flags fixed at construction decide which sections toString emits, and the text always starts
 * with the root path. The I/O section lists one BlockSizeResult line per tested block size.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.base.LineSeparators.lineSeparator;

import com.google.common.collect.Lists;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;

import java.util.List;

class FileSystemStats
{
	String rootPath;
	int folderCount = 0;
	int fileCount = 0;
	long totalSize = 0;
	double averageFilesPerFolder = 0;
	long averageListingTime = 0;
	long totalTime = 0;
	long averageAccessTime = 0;
	long listingTimeTotal = 0;
	int errorCount = 0;
	double filesPerSecond = 0;
	/**
	 * Empty until block-size results are added. If it stays empty, the I/O section prints only its
	 * heading.
	 */
	List<BlockSizeResult> results = Lists.newArrayList();

	private boolean includeFileCount;
	private boolean includeAccessTimes;
	private boolean includeIoPerformance;
	boolean includeMetadata;

	public FileSystemStats(boolean includeFileCount, boolean includeAccessTimes, boolean includeIoPerformance, boolean includeMetadata)
	{
		this.includeFileCount = includeFileCount;
		this.includeAccessTimes = includeAccessTimes;
		this.includeIoPerformance = includeIoPerformance;
		this.includeMetadata = includeMetadata;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.RootPathURI", rootPath)).append(lineSeparator());

		if (includeFileCount)
		{
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumFolders", folderCount)).append(lineSeparator());
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumFiles", fileCount)).append(lineSeparator());

			// Picks a unit suited to the total, so a large size is shown as a small number
			// followed by its unit symbol.
			ByteUnit byteUnit = ByteUnit.forSize(totalSize);
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.TotalSize", byteUnit.convert(totalSize), byteUnit.symbol())).append(lineSeparator());

			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFilesPerFolder", averageFilesPerFolder)).append(lineSeparator());
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFileListingTime", averageListingTime)).append(lineSeparator());
			// totalTime is treated as ticks and shown in seconds through TimeValue.
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.TotalTime", TimeValue.ofTicks(totalTime).getSeconds())).append(lineSeparator());
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.FilesPerSecond", filesPerSecond)).append(lineSeparator());
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.NumErrors", errorCount)).append(lineSeparator());
		}

		if (includeAccessTimes)
		{
			sb.append(Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.AverageFileAccessTime", averageAccessTime)).append(lineSeparator());
		}

		if (includeIoPerformance)
		{
			// The heading uses the same MediaTool.getPeer() switch that decides write-only results
			// during measuring, so it matches the result lines below it. Each result line is
			// indented with a tab.
			sb.append(MediaTool.getPeer() ?
					Resources.getText("Navigator.FileSystemStatsDialog.ResultsDialog.IOPerformance") :
					Resources.getText("Navigator.FileSystemStatsDialog.ResultsDialog.WritePerformance"))
					.append(lineSeparator());
			results.forEach(r -> sb.append("\t").append(r.describe()).append(lineSeparator()));
		}

		return sb.toString();
	}
}
