/*
 * Copies from the browser by making the supplied object the event source and passing the event to
 * Swing's standard copy action, which acts on that source's transfer handler.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.TransferHandler;

class CopyAction extends BaseAction {
	
	final Supplier supplier;
	final BrowserContextMenu owner;

	CopyAction(BrowserContextMenu owner, String name, Supplier supplier) {
		super(name);
		this.owner = owner;
		this.supplier = supplier;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object selection = supplier.get();
		// With nothing supplied, the copy is skipped.
		if (selection == null) return;
		e.setSource(selection);
		TransferHandler.getCopyAction().actionPerformed(e);
	}

	/**
	 * Enabled only while the menu's item selection is non-empty.
	 */
	@Override
	public boolean isEnabled() { return !owner.items.isEmpty(); }
	
}
