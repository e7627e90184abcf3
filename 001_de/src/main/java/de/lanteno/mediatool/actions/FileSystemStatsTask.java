/*
 * Runs the statistics pass as a SwingWorker. The constructor snapshots the dialog's four check
 * boxes into a FileSystemStats, doInBackground fills that object and returns it, and done, on the
 * event thread, closes the progress dialog and opens a ResultsDialog that is given this task. The
 * folder walk uses an explicit stack, so it goes depth-first without recursion, and it stops
 * before the next folder once the progress dialog reports a cancel.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Stopwatch;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the statistics chosen in a {@link FileSystemStatsDialog} for its folder off the event
 * thread, reporting to the progress dialog, and shows them in a {@link ResultsDialog}.
 */
class FileSystemStatsTask extends SwingWorker<FileSystemStats, Void>
{
	private static final Logger log = LoggerFactory.getLogger(FileSystemStatsTask.class);
	/** How often each file's creation time is read when access times are measured. */
	private static final int ACCESS_ITERATIONS = 10;

	final FileSystemStatsDialog dialog;
	final ProgressDialog progressDialog;
	final FileSystemStats stats;

	FileSystemStatsTask(FileSystemStatsDialog dialog, ProgressDialog progressDialog)
	{
		this.dialog = dialog;
		this.progressDialog = progressDialog;
		this.stats = new FileSystemStats(dialog.countFilesBox.isSelected(), dialog.testAccessBox.isSelected(),
				dialog.ioBox.isSelected(), dialog.metadataBox.isSelected());
	}

	@Override
	protected FileSystemStats doInBackground() throws Exception
	{
		Folder root = dialog.action.folder;
		// Set before any option is checked, so the results carry the root even when only I/O tests
		// run.
		stats.rootPath = root.toUri().toString();

		if (dialog.countFilesBox.isSelected() || dialog.testAccessBox.isSelected())
		{
			Stopwatch total = Stopwatch.createStarted();
			long accessMicros = 0;
			Deque<Folder> folders = new ArrayDeque<>();
			folders.push(root);
			while (!folders.isEmpty() && !progressDialog.isCancelled())
			{
				Folder folder = folders.pop();
				// The root is counted too, so a folder with no subfolders gives a count of 1.
				stats.folderCount++;
				try
				{
					Stopwatch listing = Stopwatch.createStarted();
					for (RegularFile file : folder.listFiles())
					{
						stats.fileCount++;
						stats.totalSize += file.getSize();
						if (dialog.testAccessBox.isSelected())
						{
							// Adds each file's average over ACCESS_ITERATIONS reads; the total is
							// divided by the file count below.
							accessMicros += DisplayActions.measureAverageMicros(file, ACCESS_ITERATIONS);
						}
					}
					for (Folder subfolder : folder.listSubfolders())
					{
						folders.push(subfolder);
					}
					// Covers listing the files, the access test and listing subfolders. When any
					// of these throws, the time is not added and the folder counts as an error
					// while the walk goes on.
					stats.listingTimeTotal += listing.elapsed(TimeUnit.MILLISECONDS);
				}
				catch (Exception e)
				{
					log.debug("Failed listing {}", folder, e);
					stats.errorCount++;
				}
			}
			long millis = total.elapsed(TimeUnit.MILLISECONDS);
			// A run of 2500 ms is 2 whole seconds, 500 files in 2500 ms gives 200.0 files per
			// second, and zero elapsed milliseconds reports the file count itself.
			stats.totalTime = millis / 1000;
			stats.averageListingTime = stats.listingTimeTotal / stats.folderCount;
			stats.averageFilesPerFolder = (double) stats.fileCount / stats.folderCount;
			stats.filesPerSecond = millis == 0 ? stats.fileCount : stats.fileCount * 1000.0 / millis;
			stats.averageAccessTime = stats.fileCount == 0 ? 0 : accessMicros / stats.fileCount;
		}

		// Also skipped when the walk was cancelled.
		if (dialog.ioBox.isSelected() && !progressDialog.isCancelled())
		{
			stats.results = DisplayActions.runBlockSizeTests(root, progressDialog);
		}
		return stats;
	}

	@Override
	protected void done()
	{
		progressDialog.finish();
		if (progressDialog.isCancelled())
		{
			return;
		}
		try
		{
			get();
			new ResultsDialog(this, dialog.owner, Resources.getText("Navigator.FileSystemStatsDialog.ResultsDialog.Title"),
					Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON).setVisible(true);
		}
		catch (InterruptedException | CancellationException e)
		{
			log.debug("File system statistics cancelled", e);
		}
		catch (ExecutionException e)
		{
			log.error("Computing file system statistics failed", e.getCause());
		}
	}
}
