/*
 * Action that edits the current selection. On each event it reads the supplier, and only when
 * exactly one item is selected does it hand that item to the DebouncedValue and flush at once, so
 * apply runs without delay. An empty or multiple selection does nothing.
 */
package de.lanteno.swing;

import de.lanteno.swing2.Selection;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SupplierAction<T> extends AbstractAction implements Action {

	private final DebouncedValue<T> holder;
	private final Supplier<Selection<T>> selectionSupplier;

	public SupplierAction(DebouncedValue<T> holder, Supplier<Selection<T>> selectionSupplier) {
		this.holder = holder;
		this.selectionSupplier = selectionSupplier;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Selection<T> selection = selectionSupplier.get();
		if (selection.size() == 1) {
			T model = selection.first();
			holder.setValue(model);
			holder.flush();
		}
	}
}
