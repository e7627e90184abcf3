/*
 * Cell editor for the item grid that sizes its text field from the list's fixed cell width and
 * height before each edit starts.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.ListCellEditorBase;

import java.awt.Component;

import javax.swing.JList;

public class ItemCellEditor extends ListCellEditorBase {

    ItemCellEditor(ItemGrid grid) {
        // Fixes the editor component to an ItemCellEditorField, which the cast in
        // getListCellEditorComponent relies on.
        super(grid, new ItemCellEditorField());
    }

    /**
     * Passes the fixed cell size of the list to the editor field.
     */
    @Override
    public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index) {
        ItemCellEditorField f = (ItemCellEditorField) editorComponent;
        // Set before delegating, because the field's setBounds reads these sizes to place itself.
        f.cellWidth = list.getFixedCellWidth();
        f.cellHeight = list.getFixedCellHeight();

        return super.getListCellEditorComponent(list, value, isSelected, index);
    }

}
