/*
 * Runs the metadata clearing in the background. It sets each item's descriptive metadata to null,
 * publishes each item so that the progress dialog advances, and then updates the index once with
 * every cleared file. Errors reach the user in done, which always closes the progress dialog.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.cache.DescriptiveMetadata;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.storage.MediaFile;
import de.lanteno.storage.MediaInput;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearMetadataWorker extends SwingWorker {
	
	final List items;
	final Window owner;
	final ProgressDialog progressMonitor;
	final ClearMetadataAction action;
	
	ClearMetadataWorker(ClearMetadataAction action, List items, Window owner, ProgressDialog progressMonitor) {
		super();
		this.action = action;
		this.items = items;
		this.owner = owner;
		this.progressMonitor = progressMonitor;
	}

	protected Void clearMetadata() {
		
		List updates = new ArrayList();

		for (ViewItem item : (List<ViewItem>) items) {

			MediaFile clip = item.getFile();

			// Passing null removes the item's descriptive metadata.
			action.owner.metadataSource.setDescriptiveMetadata((MediaInput) clip, (DescriptiveMetadata) null);
			
			updates.add(clip);
			
			// Each published item counts as one unit of progress. Swing may merge publications, so
			// three items can arrive in process as [a, b] and then [c], advancing the bar by 2 and
			// then by 1.
			publish(item);
			
			BrowserContextMenu.log.debug("cleared descriptive metadata for {}", clip);
			
		}
		
		// The index is updated in a single batch after the loop; if the loop throws first, this
		// call is never reached.
		action.owner.metadataService.update(updates);

		return null;
		
	}

	@Override
	protected void done() {
		// Runs on the event thread. An interrupt is ignored, a failure in the background work is
		// shown as an error dialog, and the progress dialog is finished in every case.
		try { get(); } catch (InterruptedException ex) {
		} catch (ExecutionException ex) { ErrorDialogs.showError(action.owner.actionFactory, owner, ex); } finally {
			progressMonitor.finish();
		}
	}

	@Override
	protected void process(List chunks) {
		progressMonitor.increment(chunks.size());
	}

	@Override	
	protected Object doInBackground() {
		return clearMetadata();
	}
	
}
