/*
 * Base for actions that are enabled only while their SelectionModel has a non-empty selection.
 * Both constructors register the action as a weakly held change listener and sync the enabled
 * state once. Later changes arrive through changed and are passed on to onSelectionChanged, which
 * subclasses may override.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.WeakChangeListener2;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

public abstract class SelectionBoundAction<T> extends BaseAction implements ChangeListener2 {

    public final SelectionModel<T> model;
    public final SwingApplication selectionProvider;

    public SelectionBoundAction(SelectionModel<T> model, SwingApplication selectionProvider) {
        super();
        this.model = model;
        this.selectionProvider = selectionProvider;
        this.initialize();
    }

    public SelectionBoundAction(String name, SelectionModel<T> model, SwingApplication selectionProvider) {
        super(name);
        this.model = model;
        this.selectionProvider = selectionProvider;
        this.initialize();
    }

    private void initialize() {
        // The weak wrapper lets the action be garbage-collected while the model lives on, and the
        // model's removeChangeListener is handed over for deregistering it.
        this.model.addChangeListener(new WeakChangeListener2<>(this, this.model::removeChangeListener));
        // This runs during construction, so an override of onSelectionChanged sees subclass fields
        // that are not yet assigned.
        this.onSelectionChanged(null, this.model.selection());
    }

    public void onSelectionChanged(Sequence<T> oldSelection, Sequence<T> newSelection) {
        // A null or empty selection disables the action.
        this.setEnabled(newSelection != null && !newSelection.isEmpty());
    }

    @Override
    public void changed(Object oldValue, Object newValue) {
        this.onSelectionChanged((Sequence<T>) oldValue, (Sequence<T>) newValue);
    }
}
