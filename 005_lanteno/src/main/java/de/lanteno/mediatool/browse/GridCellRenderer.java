/*
 * Before the ListCellEditor base class builds the editor for a grid cell, copies the list's fixed
 * cell width and height into the shared TableCellField's cellWidth and bottomY fields.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.ListCellEditor;

import java.awt.Component;

import javax.swing.JList;

public class GridCellRenderer extends ListCellEditor 
{

    GridCellRenderer(GridList list)
    {
        super(list, new TableCellField());
    }

    @Override
    public Component getEditorComponent(JList aList, Object value, boolean isSelected, int hoverIndex)
    {
        TableCellField field = (TableCellField) editorComponent;
        field.cellWidth = aList.getFixedCellWidth();
        field.bottomY = aList.getFixedCellHeight();

        return super.getEditorComponent(aList, value, isSelected, hoverIndex);
    }
}
