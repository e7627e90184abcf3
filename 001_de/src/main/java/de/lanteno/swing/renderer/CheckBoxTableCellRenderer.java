/*
 * Renders boolean table cells as a centered check box styled by the focus-aware superclass
 * renderer. One check box instance is restyled and returned for every cell.
 */
package de.lanteno.swing.renderer;

import java.awt.Component;

import de.lanteno.swing.table.FocusTableCellRenderer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

/**
* Cell renderer for boolean types, based on {@link FocusTableCellRenderer}.
* 
 */
public class CheckBoxTableCellRenderer extends FocusTableCellRenderer implements UIResource, TableCellRenderer {

    private final JCheckBox checkBox;


    public CheckBoxTableCellRenderer() {
        checkBox = new JCheckBox();
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Opaque, so the background copied from the superclass component is actually painted.
        checkBox.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable tbl, Object obj, boolean iss, boolean hasFoc, int row, int col) {

        // The superclass gets a null value only to work out colors, font and border for this
        // cell's selection and focus state; its component is read from, never returned.
        JComponent cmp = (JComponent) super.getTableCellRendererComponent(tbl, null, iss, hasFoc, row, col);

        checkBox.setForeground(cmp.getForeground());
        checkBox.setBackground(cmp.getBackground());
        checkBox.setFont(cmp.getFont());
        checkBox.setBorder(cmp.getBorder());

        // Null renders unchecked; any other value must be a Boolean.
        checkBox.setSelected(obj != null && (Boolean) obj);

        return checkBox;
    }
}
