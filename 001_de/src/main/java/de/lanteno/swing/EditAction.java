package de.lanteno.swing;

import de.lanteno.swing2.Sequence;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Edits the supplied value if exactly one value is available.
 */
public class EditAction<T> extends AbstractAction implements Action {

    /**
     * The dispatcher that is used to edit the given value.
     */
    private final DelayedValueDispatcher<T> dispatcher;
    /**
     * The collection of values that can be edited by this action
     * or an empty collection if this action cannot be used.
     */
    private final Supplier<Sequence<T>> valueSupplier;

    /**
     * The supplier is asked on every action, so the value follows the current selection.
     */
    public EditAction(final DelayedValueDispatcher<T> dispatcher, final Supplier<Sequence<T>> editValue) {
        this.dispatcher = dispatcher;
        this.valueSupplier = editValue;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        final Sequence<T> possibleValues = valueSupplier.get();

        // Zero or several candidates leave the action without effect.
        if (possibleValues.size() == 1) {
            T value = possibleValues.first();

            dispatcher.setValue(value);
            // Dispatches at once; only mouse clicks go through the delay.
            dispatcher.dispatch();
        }
    }
}
