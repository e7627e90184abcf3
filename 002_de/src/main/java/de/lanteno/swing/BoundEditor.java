/*
 * Base for editors whose own setValue and a SupplierAction built from the selection supplier share
 * one DebouncedValue. setValue flushes at once, so apply runs without waiting for the debounce.
 */
package de.lanteno.swing;

import de.lanteno.swing2.Selection;

import java.util.function.Supplier;

import javax.swing.Action;

public abstract class BoundEditor<T> implements EditBinding<T> {

	protected final DebouncedValue<T> valueHolder;
	protected final Action action;

	public BoundEditor(DebouncedValue<T> valueHolder, Supplier<Selection<T>> selectionSupplier) {
		this.valueHolder = valueHolder;
		this.action = new SupplierAction<>(valueHolder, selectionSupplier);
	}

	@Override
	public void setValue(T value) {
		valueHolder.setValue(value);
		valueHolder.flush();
	}
}
