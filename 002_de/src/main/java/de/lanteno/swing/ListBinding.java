/*
 * Mirrors a JavaFX observable list into a component's ItemList model. bind replaces the model's
 * contents with the list and then subscribes, and each change batch is then replayed onto the
 * model as moves, in-place updates, or removals followed by insertions. When the model is a
 * ComboListModel, each run of model edits is bracketed by reload and reset. Subclasses supply how
 * selection is read and restored during moves.
 */
package de.lanteno.swing;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

public abstract class ListBinding<T> extends Binding2 implements ListChangeListener<T>
{
    private final JComponent component;
    private final ObservableList<T> items;
    /**
     * The mirror target, whose order follows items.
     */
    private final ItemList<? super T> model;

    /**
     * Returns the model cast to ItemList, or throws IllegalArgumentException if it is not one.
     */
    static <T> ItemList<T> toListLikeModel(ListModel<T> model) {
        if (model instanceof ItemList) {
            return (ItemList<T>) model;
        } else {
            throw new IllegalArgumentException("ListModel must be ListLikeModel");
        }
    }

    static <T> ItemList<T> toTableLikeModel(TableModel model) {
        if (model instanceof ItemList) {
            return (ItemList<T>) model;
        } else {
            throw new IllegalArgumentException("TableModel must be ListLikeModel");
        }
    }

    protected ListBinding(JComponent component, ItemList<? super T> model, ObservableList<T> items) {
        super(component);
        this.component = component;
        this.items = items;
        this.model = model;
        activate();
    }

    @Override
    public void bind() {
        if (BindingLog.log.isDebugEnabled()) {
            String observable = items.toString();
            String me = component.getName();
            String message = MessageFormat.format(
                    "Binding list component {0} to observable list {1}",
                    me, observable);
            BindingLog.log.debug(message);
        }
        // The reload here and the reset in the finally block stay paired even if an edit throws.
        if (this.model instanceof ComboListModel) {
            ((ComboListModel<T>) this.model).reload();
        }
        try {
            // Clearing first makes a rebind start from an exact copy rather than appending to old
            // contents.
            this.model.clear();
            this.model.addAll(items);
        } finally {
            if (this.model instanceof ComboListModel) {
                ((ComboListModel<T>) this.model).reset();
            }
        }
        // Subscribed only after the copy, so changes arrive against a model that already matches
        // the list.
        items.addListener(this);
    }

    @Override
    public void unbind() {
        if (BindingLog.log.isDebugEnabled()) {
            String observable = items.toString();
            String me = component.getName();
            String message = MessageFormat.format(
                    "Unbinding list component {0} from observable list {1}",
                    me, observable);
            BindingLog.log.debug(message);
        }
        items.removeListener(this);
    }

    /**
     * Mirrors permutations, updates, removals and additions of the observable list into the model.
     */
    @Override
    public void onChanged(Change<? extends T> change) {
        if (this.model instanceof ComboListModel) {
            ((ComboListModel<T>) this.model).reload();
        }

        try {
            while (change.next()) {
                if (change.wasPermutated()) {
                    // Thats the special case when we can avoid removing and reinjecting elements
                    List<Integer> selectedChildren = null;
                    // Example: [a, b, c] becoming [c, a, b] gives the permutation 0→1, 1→2, 2→0,
                    // so the loop sets a at 1, b at 2 and c at 0.
                    for (int i = change.getFrom(); i < change.getTo(); ++i) {
                        int newIndex = change.getPermutation(i);
                        if (i != newIndex) {
                            // items already holds the new order, so newIndex fetches the item that
                            // moved away from i.
                            T item = items.get(newIndex);
                            BindingLog.log.debug(MessageFormat.format("Moving item ''{0}'' from index {1} to {2}",
                                    item.toString(), i, newIndex));
                            // Selection is checked at the old index i and remembered at the new
                            // index; e.g. a selected a at 0 is reselected at 1.
                            if (isSelected(i)) {
                                if (selectedChildren == null) {
                                    selectedChildren = new ArrayList<>();
                                }
                                selectedChildren.add(newIndex);
                            }

                            this.model.set(newIndex, item);
                        }
                    }
                    // Selections are restored only after all moves have been written.
                    if (selectedChildren != null && selectedChildren.size() > 0) {
                        // reset the selected children
                        selectedChildren.forEach(this::selectIndex);
                    }
                } else if (change.wasUpdated()) {
                    // Writes the current item into each updated slot.
                    for (int i = change.getFrom(); i < change.getTo(); ++i) {
                        T item = items.get(i);
                        BindingLog.log.debug(MessageFormat.format("Updating item ''{0}'' at index {1}", item, i));
                        this.model.set(i, item);
                    }
                } else {
                    // Removal goes by item value, not by index; the added items are then inserted
                    // at their positions in items.
                    for (T removed : change.getRemoved()) {
                        BindingLog.log.debug(MessageFormat.format("Removing item ''{0}''", removed));
                        this.model.remove(removed);
                    }
                    for (int i = change.getFrom(); i < change.getTo(); ++i) {
                        T item = items.get(i);
                        BindingLog.log.debug(MessageFormat.format("Adding item ''{0}'' at index {1}", item, i));
                        this.model.insert(i, item);
                    }
                }
            }
        } finally {
            if (this.model instanceof ComboListModel) {
                ((ComboListModel<T>) this.model).reset();
            }
        }
    }

    /**
     * Subclasses answer whether the component shows index i as selected.
     */
    protected abstract boolean isSelected(int i);

    /**
     * Subclasses select index i in the component.
     */
    protected abstract void selectIndex(int i);

}
