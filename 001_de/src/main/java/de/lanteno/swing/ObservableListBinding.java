/*
 * A two-way binding between the set of selected rows of a JList and a JavaFX ObservableList of
 * elements. The list model must be an ObservableCollection, so that elements can be mapped to row
 * indices. Changes to the observable list rewrite the list selection through refreshSelection, and
 * selection events copy the selected values back with setAll. Both sides compare before writing,
 * so matching states cause no write.
 */
package de.lanteno.swing;

import com.google.common.primitives.Ints;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ObservableListBinding<T> extends ComponentBinding implements //
        ListChangeListener<T>, ListSelectionListener {

    private final JList<T> list;
    /**
     * The list's own model, kept under its ObservableCollection type for indexOfElement lookups; a
     * model set on the list later is not picked up.
     */
    private final ObservableCollection<T> listModel;
    private final ObservableList<T> observableList;

    protected ObservableListBinding(
            JList<T> list,
            ObservableList<T> observableList) {

        super(list);

        this.list = list;
        this.listModel = asListLikeModel(list.getModel());
        this.observableList = observableList;
        init();
    }

    private static <T> ObservableCollection<T> asListLikeModel(
            ListModel<T> listModel) {
        if (listModel instanceof ObservableCollection) {
            return (ObservableCollection<T>) listModel;
        } else {
            throw new IllegalArgumentException(
                    "ListModel must be ListLikeModel");
        }
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding list component {0} to observable list {1}",
                    list.getName(), observableList.toString()));
        }

        // The observable list wins at bind time: the list selection is made to match it before
        // either listener is added.
        refreshSelection();
        observableList.addListener(this);
        list.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding list component {0} from observable list {1}",
                    list.getName(), observableList.toString()));
        }

        observableList.removeListener(this);
        list.getSelectionModel().removeListSelectionListener(this);
    }

    private void refreshSelection() {

        // Elements the model does not contain map to negative indices and are dropped, so they are
        // ignored rather than failing.
        List<Integer> indexList = observableList.stream()
                .map(listModel::indexOfElement)
                .filter(idx -> idx >= 0)
                .collect(Collectors.toList());

        int[] indicies = Ints.toArray(indexList);

        // The selection is rewritten when some wanted index is not selected or when extra rows
        // are selected, so an empty observable list clears the selection.
        if (indexList.stream().anyMatch(idx -> !list.isSelectedIndex(idx))
                || list.getSelectedIndices().length != indexList.stream().distinct().count()) {
            // Example: wanted elements at model indices 0 and 2 while rows 0, 1 and 2 are
            // selected; all wanted rows are selected, but 3 differs from 2, so the selection
            // becomes exactly 0 and 2.
            list.setSelectedIndices(indicies);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        List<T> selectedValuesList = list.getSelectedValuesList();

        // Size plus containsAll is a cheap test that ignores order, so reordering alone never
        // calls setAll; after setAll, onChanged runs refreshSelection, which finds the selection
        // already matching.
        if (observableList.size() != selectedValuesList.size()
                || !observableList.containsAll(selectedValuesList)) {
            observableList.setAll(selectedValuesList);
        }
    }

    @Override
    public void onChanged(Change<? extends T> c) {
        // Every kind of change (add, remove, permutation or replacement) is handled by a full
        // resync.
        refreshSelection();
    }
}
