/*
 * Clears descriptive metadata for the selected items. After a yes/no confirmation it opens a
 * progress dialog and hands a copy of the selection to ClearMetadataWorker, which does the work
 * off the event thread.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

class ClearMetadataAction extends AbstractAction {
	
	final BrowserContextMenu owner;
	
	ClearMetadataAction(BrowserContextMenu owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// clear descriptive metadata for multiple items after confirmation
		if ( JOptionPane.showConfirmDialog(owner.owner, Resources.getString("ClearDescriptiveMetaData.Messages.RemoveDescriptiveMetaData"),
				Resources.getString("ClearDescriptiveMetaData.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION ) {
			// Any answer other than Yes, including closing the dialog, cancels before anything is
			// changed.
			return;
		}
		
		final Window rootWindow = EventWindows.windowOf(e);
		
		final ProgressDialog progressMonitor = new ProgressDialog(rootWindow, Resources.getString("ClearDescriptiveMetaData.ProgressMonitor.Title"));
		// The progress total is taken from the full item selection, while the worker walks
		// selectedItems.
		progressMonitor.setTotal(owner.items.size());
		progressMonitor.show();
		
		// Copying into a new list means later selection changes do not affect the running worker.
		final ArrayList items = Lists.newArrayList(owner.selectedItems.selection());
		
		ClearMetadataWorker worker = new ClearMetadataWorker(this, items, rootWindow, progressMonitor);
		worker.execute();

	}

}
