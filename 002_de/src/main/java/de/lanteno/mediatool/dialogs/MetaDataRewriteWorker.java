/*
 * Walks the selected files on a background thread. It stops when the progress dialog is cancelled
 * and skips zero-byte files. For every other file it clears an item flag in the metadata store if
 * the dialog's checkbox is ticked. Each handled file is published, process adds the count to the
 * progress dialog on the event thread, and done hides that dialog and reports any exception that
 * escaped doInBackground.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.swing2.Selection;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker for rewriting metadata of the selected files.
 *
 */
class MetaDataRewriteWorker extends SwingWorker<Void, RegularFile>
{
	/**
	 * Running total of published files; it is changed only in process.
	 */
	int processedCount = 0;
	final Selection<RegularFile> files;
	final ProgressDialog progress;
	final MetaDataMaintenanceDialog dialog;

	MetaDataRewriteWorker(final MetaDataMaintenanceDialog dialog, final Selection<RegularFile> files, final ProgressDialog progress)
	{
		super();
		this.dialog = dialog;
		this.files = files;
		this.progress = progress;
	}
	
	protected Void processFiles()
	{
		for (RegularFile file : files)
		{
			// Checked before each file, so files already handled stay rewritten after a cancel.
			if (progress.isCancelled())
			{
				break;
			}
			// Skipped files are not published, so the progress total can end below the selection
			// size.
			if (file.getSize() == 0)
			{
				dialog.action.log.warn("ignoring zero byte file "+file);
				continue;
			}
			if (dialog.descriptiveCheckBox.isSelected())
			{
				// A failure on one file is logged and the loop goes on; the file is still
				// published.
				try
				{
					dialog.action.log.debug("Rewriting metadata for {}", file);
					dialog.action.service.setItemFlag(file.getItem(MountPointPath.class), false);
				}
				catch (Exception e)
				{
					dialog.action.log.error("Failed rewriting metadata for " + file, e);
				}
			}
			publish(file);
		}
		
		
		
		return null;
	}
	
	@Override
	protected void process(List<RegularFile> chunks)
	{
		// Example: chunks of 3 and then 2 files move the progress to 3 and then to 5.
		processedCount += chunks.size();
		progress.setProgress(processedCount);
	}
	
	@Override
	protected void done()
	{
		try
		{
			get();
		}
		catch (ExecutionException e)
		{
			// get wraps an exception from doInBackground in an ExecutionException, so its cause is
			// the one shown.
			ErrorDialogs.showError(dialog.action.actionFactory, dialog.owner, e.getCause());
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The progress dialog is hidden on every outcome, including errors and cancellation.
			progress.hide();
		}
	}
	
	@Override
	protected Void doInBackground()
	{
		return processFiles();
	}
}
