/*
 * Keeps a pending value for apply. scheduleFlush asks a DebouncedRunner to call flush later, and
 * flush applies any non-null value and then clears it. reset, or invalidateIfChanged with a
 * different value, drops the value and cancels the pending call.
 */
package de.lanteno.swing;

public abstract class DebouncedValue<T> {

	private T value;
	private DebouncedRunner debouncer = new DebouncedRunner(this::flush, 300);
	
	public void reset() {
		debouncer.cancel();
		value = null;
	}

	public void setValue(T value) {
		if (!value.equals(this.value)) {
			this.value = value;
		}
	}
	
	public void invalidateIfChanged(T value) {
		if (!value.equals(this.value)) {
			this.value = null;
			debouncer.cancel();
		}
	}

	public void scheduleFlush() {
		if (value != null) {
			debouncer.trigger();
		}
	}

	public void flush() {
		if (value != null) {
			apply(value);
		}
		reset();
	}
	
	protected abstract void apply(T value);
}
