package de.lanteno.swing;

/**
 * Holds at most one pending value. A dispatch hands it to dispatchValue and then resets, so each
 * value is dispatched at most once.
 */
public abstract class DelayedValueDispatcher<T> {

    private T value;
    /**
     * The delay calls dispatch, which also clears the value afterwards.
     */
    private DebouncedRunner delay = new DebouncedRunner(this::dispatch, 300);

    /**
     * Resets the dispatcher clearing the value to be edited and canceling a
     * pending delay dispatching a value.
     */
    public void reset() {
        delay.cancel();
        value = null;
    }

    /**
     * Sets the value to be dispatched by this dispatcher.
     * 
     * @param value The value to be dispatched.
     */
    public void setValue(T value) {
        if (!value.equals(this.value)) {
            this.value = value;
        }
    }

    /**
     * Clears the pending value and cancels the delay if the given value
     * differs from the pending one.
     * 
     * @param value The value currently selected.
     */
    public void valueChanging(T value) {
        // Reselecting the pending value keeps the scheduled dispatch.
        if (!value.equals(this.value)) {
            this.value = null;
            delay.cancel();
        }
    }

    /**
     * Triggers the delayed dispatch if a value is pending.
     */
    public void flush() {
        if (value != null) {
            delay.trigger();
        }
    }

    /**
     * Dispatches the pending value, if any, and resets this dispatcher.
     */
    public void dispatch() {
        if (value != null) {
            dispatchValue(value);
        }

        // Reset runs after dispatchValue, so a value set while dispatching is dropped too.
        reset();
    }

    protected abstract void dispatchValue(T value);
}
