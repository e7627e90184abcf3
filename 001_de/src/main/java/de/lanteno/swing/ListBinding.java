/*
 * Mirrors a JavaFX ObservableList into a Swing model that implements ObservableCollection. On bind
 * the whole list is copied into the model and this object listens to the list. Each change is then
 * replayed as single-element setElement, insertElement and removeElementAt2 calls at the same
 * indices, so model and list stay aligned index by index. Subclasses say which indices are
 * selected and restore selection after moves. For an ObservableComboModel each update is bracketed
 * by refresh and reset, with reset in a finally so it runs even if the update throws.
 */
package de.lanteno.swing;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

public abstract class ListBinding<T> extends ComponentBinding implements
        ListChangeListener<T> {

    private final JComponent component;
    private final ObservableList<T> list;
    /**
     * Typed with super T so that a model of a wider element type can hold this list.
     */
    private final ObservableCollection<? super T> model;

    @SuppressWarnings("unchecked")
    protected ListBinding(JComponent component,
                          ObservableCollection<? super T> model,
                          ObservableList<T> list) {
        super(component);
        this.component = component;
        this.list = list;
        this.model = model;
        // Called last so these fields are set before init may run onBind.
        init();
    }

    @SuppressWarnings("unchecked")
    static <T> ObservableCollection<T> asListLikeModel(
            ListModel<T> listModel) {
        // Any model that is not an ObservableCollection is rejected with IllegalArgumentException;
        // no adapter is made.
        if (listModel instanceof ObservableCollection) {
            return (ObservableCollection<T>) listModel;
        }

        throw new IllegalArgumentException(
                "ListModel must be ListLikeModel");
    }

    @SuppressWarnings("unchecked")
    static <T> ObservableCollection<T> asListLikeTableModel(
            TableModel tableModel) {
        if (tableModel instanceof ObservableCollection) {
            return (ObservableCollection<T>) tableModel;
        }

        throw new IllegalArgumentException(
                "TableModel must be ListLikeModel");
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG
                    .debug(MessageFormat
                                   .format("Binding list component {0} to observable list {1}",
                                           this.component.getName(),
                                           this.list.toString()));
        }

        if (model instanceof ObservableComboModel) {
            ((ObservableComboModel<T>) model).refresh();
        }
        try {
            // Changes made while unbound are not replayed, so the model is filled from the whole
            // list through setAllElements.
            this.model.setAllElements(this.list);
        } finally {
            if (model instanceof ObservableComboModel) {
                ((ObservableComboModel<T>) model).reset();
            }
        }

        this.list.addListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG
                    .debug(MessageFormat
                                   .format("Unbinding list component {0} from observable list {1}",
                                           this.component.getName(),
                                           this.list.toString()));
        }

        this.list.removeListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChanged(Change<? extends T> c) {
        if (model instanceof ObservableComboModel) {
            ((ObservableComboModel<T>) model).refresh();
        }
        try {
            // One Change may hold several sub-changes, and next() steps through them in order, so
            // each is replayed against the model as earlier ones left it.
            while (c.next()) {
                // The order of tests matters: a replacement also reports wasRemoved and wasAdded,
                // so wasReplaced must be checked before them.
                if (c.wasPermutated()) {
                    List<Integer> selectedIndices = null;
                    // getPermutation(i) is the new index of the element that was at i, so
                    // list.get(newIndex) is that element now. Example: [a,b,c] becoming [c,a,b]
                    // gives 0→1, 1→2 and 2→0, writing a to 1, b to 2 and c to 0; elements that did
                    // not move are skipped.
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        int newIndex = c.getPermutation(i);
                        if (i != newIndex) {
                            T item = this.list.get(newIndex);
                            Bindings2.LOG
                                    .debug(MessageFormat
                                                   .format("Moving item ''{0}'' from index {1} to {2}",
                                                           item.toString(),
                                                           i, newIndex));
                            // Selection is checked at the old index before the model is written;
                            // the new indices are collected and restored only once the whole
                            // permutation is written.
                            if (isSelectedIndex(i)) {
                                if (selectedIndices == null) {
                                    selectedIndices = new ArrayList<Integer>();
                                }
                                selectedIndices.add(newIndex);
                            }
                            model.setElement(newIndex, item);
                        }
                    }
                    if (selectedIndices != null && selectedIndices.size() > 0) {
                        selectedIndices.forEach(this::restoreSelection);
                    }
                } else if (c.wasUpdated()) {
                    // Positions stay the same, so each updated element is written back in place
                    // for the model to see the update.
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        T item = this.list.get(i);
                        Bindings2.LOG
                                .debug(MessageFormat
                                               .format("Updating item ''{0}'' at index {1}",
                                                       item, i));
                        model.setElement(i, item);
                    }
                } else if (c.wasReplaced()) {
                    // A copy of the removed items; taking from its head pairs each removed item
                    // with one position in the added range.
                    List<T> removedItems = new ArrayList<>(c.getRemoved());

                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        T item = this.list.get(i);
                        // Positions that still have a removed item are overwritten in place, and
                        // the rest are inserted. For example, replacing [x,y] with [p,q,r]
                        // overwrites x and y and inserts r at index 2.
                        if (!removedItems.isEmpty()) {
                            T removedItem = removedItems.remove(0);
                            Object replacedItem = model.getElement(i);

                            Bindings2.LOG
                                    .debug(MessageFormat
                                                   .format("Replacing ''{0}'' with item ''{1}'' at index {2}",
                                                           replacedItem, item, i));

                            if (!Objects.equals(replacedItem, removedItem)) {
                                Bindings2.LOG
                                        .warn("Item ''{0}'' to be replaced at index {1} does not match item in removed list ''{2}''. Replacing anyway. This shouldn't happen",
                                              replacedItem, Integer
                                                      .valueOf(i), removedItem);
                            }

                            model.setElement(i, item);
                        } else {
                            Bindings2.LOG
                                    .debug(MessageFormat
                                                   .format("Adding item ''{0}'' at index {1} as part of replace change",
                                                           item, i));
                            model.insertElement(i, item);
                        }
                    }
                    // Removed items left over after the overwrite loop still sit right after the
                    // added range, at getTo, and each removal shifts the next one into that same
                    // index, so i stays fixed. Example: replacing [x,y,z] at 0 with [p] overwrites
                    // x with p, then removes y and z, both at index 1.
                    int i = c.getTo();
                    for (T removedItem : removedItems) {
                        Object item = model.getElement(i);
                        Bindings2.LOG
                                .debug(MessageFormat
                                               .format("Removing item ''{0}'' at index {1} as part of replace change",
                                                       item, i));
                        // A mismatch is logged, but the element is removed either way, keeping the
                        // model's size in step with the list.
                        if (item.equals(removedItem)) {
                            model.removeElementAt2(i);
                        } else {
                            Bindings2.LOG
                                    .warn("Item ''{0}'' to be removed at index {1} does not match item in removed list ''{2}''. Removing anyway. This shouldn't happen",
                                          item, Integer.valueOf(i), removedItem);
                            model.removeElementAt2(i);
                        }
                    }
                } else if (c.wasRemoved()) {
                    // The same fixed-index pattern: each removal at getFrom shifts the next
                    // removed element into that index.
                    int i = c.getFrom();

                    for (T removedItem : c.getRemoved()) {
                        Object item = model.getElement(i);
                        Bindings2.LOG
                                .debug(MessageFormat
                                               .format("Removing item ''{0}'' at index {1}",
                                                       item, i));

                        if (item.equals(removedItem)) {
                            model.removeElementAt2(i);
                        } else {
                            Bindings2.LOG
                                    .warn("Item ''{0}'' to be removed at index {1} does not match item in removed list ''{2}''. Removing anyway. This shouldn't happen",
                                          item, Integer.valueOf(i), removedItem);
                            model.removeElementAt2(i);
                        }
                    }
                } else if (c.wasAdded()) {
                    // Added elements are inserted in ascending index order, so each insert lands
                    // where the list now holds it.
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        T item = this.list.get(i);
                        Bindings2.LOG
                                .debug(MessageFormat
                                               .format("Adding item ''{0}'' at index {1}",
                                                       item, i));
                        model.insertElement(i, item);
                    }
                }
            }
        } finally {
            if (model instanceof ObservableComboModel) {
                ((ObservableComboModel<T>) model).reset();
            }
        }
    }

    /**
     * During a permutation this is asked with an element's old index, before its new position is
     * written.
     */
    protected abstract boolean isSelectedIndex(int index);

    /**
     * Called once per selected moved element, after the whole permutation is written, with that
     * element's new index.
     */
    protected abstract void restoreSelection(int newIndex);

}
