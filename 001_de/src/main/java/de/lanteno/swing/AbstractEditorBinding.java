/*
 * Shares between list and table bindings one dispatcher and an edit action built on it. edit()
 * hands a value to the dispatcher and dispatches it at once, without the delay that clicks use
 * through flush.
 */
package de.lanteno.swing;

import de.lanteno.swing2.Sequence;

import java.util.function.Supplier;

import javax.swing.Action;

public abstract class AbstractEditorBinding<T> implements EditorBinding<T> {
    /**
     * Dispatches the value to be edited.
     */
    protected final DelayedValueDispatcher<T> dispatcher;
    protected final Action editAction;

    public AbstractEditorBinding(final DelayedValueDispatcher<T> dispatcher, final Supplier<Sequence<T>> editValue) {
        this.dispatcher = dispatcher;
        // The action reads its candidates from editValue and edits only when exactly one is
        // supplied.
        editAction = new EditAction<T>(dispatcher, editValue);
    }

    @Override
    public void edit(T value) {
        dispatcher.setValue(value);
        dispatcher.dispatch();
    }
}
