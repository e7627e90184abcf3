/*
 * Edits thumbnail labels in place through a CellEditorField, giving that field the list's fixed
 * cell width and height before each edit so it can place itself over the cell's label strip.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.RenderedTextCellEditor;

import java.awt.Component;

import javax.swing.JList;

public class ThumbnailEditor extends RenderedTextCellEditor
{

    public ThumbnailEditor(ThumbnailList list)
    {
        super(list, new CellEditorField());
    }

    @Override
    public Component getEditorComponent(JList list, Object value, boolean isSelected, int index)
    {
        CellEditorField editor = (CellEditorField) editorComponent;
        editor.cellWidth = list.getFixedCellWidth();
        editor.cellHeight = list.getFixedCellHeight();
        return super.getEditorComponent(list, value, isSelected, index);
    }

}
