/*
 * Pastes files from the system clipboard into the panel that belongs to the first selected
 * navigator tree node. The action is enabled only when the base action is enabled and the
 * clipboard offers a Java file list. When performed, it looks up the node's panel, re-targets the
 * event at that panel, and hands off to Swing's standard paste action.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.ServiceRegistry;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.mediatool.navigator.NavigatorModel;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class PasteAction extends SelectionEnabledAction<TreePath> {
	final BrowsePanel owner;

	PasteAction(BrowsePanel owner, ServiceRegistry injector, SwingApplication application) {
		super(injector, application);
		this.owner = owner;
	}

	@Override public boolean isEnabled() {
		if (super.isEnabled()) {
			return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
		}

		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath selectedNode = this.model.selection().getFirst();
		Optional panel = this.injector.getInstance(NavigatorModel.class).findPanel(selectedNode);
		// If no panel is found for the node, nothing happens.
		if (panel.isPresent()) {
			// Swing's paste action works on the event's source component, so the source must be
			// switched before delegating.
			e.setSource(panel.get());
			TransferHandler.getPasteAction().actionPerformed(e);
		}
	}
}
