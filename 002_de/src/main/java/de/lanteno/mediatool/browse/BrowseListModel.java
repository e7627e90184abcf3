/*
 * Adapts a BrowseModel to a Swing list model that a list can show and edit. Reads and the size go
 * straight to the model, and the constructor registers a relay so that model changes reach the
 * list's listeners. An edit renames the entry through the model's renamer.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.EditableListModel;

import java.text.MessageFormat;

import javax.swing.AbstractListModel;

import org.slf4j.LoggerFactory;

/**
 * An editable list model for browse items.
 * See also: {@link ViewItem}.
 */
class BrowseListModel extends AbstractListModel implements EditableListModel {
    private BrowseModel model;

    public BrowseListModel(BrowseModel model) {
        this.model = model;
        model.addListener(new ListModelRelay(this));
    }

    public ViewItem getItem(int row) {
        return model.getItem(row);
    }

    @Override
    public int getSize() {
        return model.size2();
    }


    @Override
    public boolean isCellEditable(int rowIndex) {
        return true;
    }


    @Override
    public Object getValueAt(int rowIndex) {
        return model.getItem(rowIndex);
    }


    @Override
    public void setValueAt(Object value, int rowIndex) {
        ViewItem item = model.getItem(rowIndex);
        LoggerFactory.getLogger(getClass().getName()).debug(MessageFormat.format("setValueAt {0}, was {1}", value, item.getName()));
        // A change is fired for the edited row only when the renamer reports success; a failed
        // rename notifies nobody. The cast expects the editor to supply a String.
        if (model.renamer.renameEntry(item, (String)value))
            fireContentsChanged(this, rowIndex, rowIndex);
    }

    @Override
    public Object getElementAt(int index) {
        return getItem(index);
    }

}
