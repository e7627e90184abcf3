/*
 * Presents a BrowseModel as an editable Swing list. Size and elements are read straight from the
 * model, and the forwarder registered in the constructor turns the model's add, change and remove
 * notifications into list events. Every row reports itself editable.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.EditableListModel;

import java.text.MessageFormat;

import javax.swing.AbstractListModel;

import org.slf4j.LoggerFactory;

class BrowseListModel extends AbstractListModel implements EditableListModel {

    private BrowseModel model;

    public BrowseListModel(BrowseModel model) {
        this.model = model;
        model.addListener(new BrowseListModelForwarder(this));
    }

    public BrowseItem getItem(int i) {
        return model.getItem(i);
    }

    @Override
    public int getSize() {
        return model.size();
    }

    @Override
    public boolean isEditable(int i) {
        return true;
    }

    @Override
    public Object getValue(int i) {
        return model.getItem(i);
    }

    @Override
    public void setValue(Object aValue, int i) {
        BrowseItem bsc = model.getItem(i);
        LoggerFactory.getLogger(getClass().getName())
            .debug(MessageFormat.format("setValueAt {0}, was {1}", aValue, bsc.getDisplayName()));
        // The new value must be a String or the cast throws. A contents-change event for row i is
        // fired only when the renamer reports success; otherwise the list is left untouched.
        boolean success = model.store.renameEntry(bsc, (String) aValue);
        if (success) {
            this.fireContentsChanged(this, i, i);
        }
    }

    @Override
    public Object getElementAt(int i) {
        return getItem(i);
    }

}
