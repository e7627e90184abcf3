package de.lanteno.swing.renderer;

import de.lanteno.swing.EditableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;

import sun.swing.DefaultLookup;

/**
 * Renders list items like the DefaultListCellRenderer, with selection colors that
 * take the editor focus of an {@link EditableList} into account.
 */
public class ListItemRenderer extends DefaultListCellRenderer {

    private final static Border secureFallbackBorder = new EmptyBorder(1, 1, 1, 1);
    private final static Border fallbackBorder = new EmptyBorder(1, 1, 1, 1);

    @Override
    public Component getListCellRendererComponent(JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

        setComponentOrientation(list.getComponentOrientation());

        // ---- begin get UIResources ----
        applyColors(list, this, ui, index, isSelected);

        // An Icon value is shown without text. Any other value shows its toString, and null shows
        // empty text.
        if (value instanceof Icon) {
            setIcon((Icon) value);
            setText("");

        } else {
            setIcon(null);
            setText((value == null) ? "" : value.toString());
        }

        // This one instance renders every cell, so enabled state and font are reset from the list
        // on each call.
        setEnabled(list.isEnabled());
        setFont(list.getFont());

        Border border = null;
        if (cellHasFocus) {
            // The focus border is used only if the look and feel enables it. A selected cell
            // prefers the selected variant and falls back to the plain focus border when that is
            // null.
            if (DefaultLookup.getBoolean(
                    this, ui, "List.drawFocusBorder")) {
                if (isSelected) {
                    border = DefaultLookup.getBorder(this, ui,
                            "List.focusSelectedCellHighlightBorder");
                }
                if (border == null) {
                    border = DefaultLookup.getBorder(this, ui,
                            "List.focusCellHighlightBorder");
                }
            } else {
                border = getCellBorder();
            }
        } else {
            border = getCellBorder();
        }
        setBorder(border);

        return this;
    }

    /**
     * This can be useful if extending from {@code ListItemRenderer} is not possible.
     * Colors the list item {@code component} while considering the current {@link EditableList} state.
     * 
     * For example:
     * - Keep the selection colors while the editor of the {@link EditableList} has focus.
     * 
     * @param list {@link JList} to take the selection color from
     * @param component {@link Component} to be colored
     * @param ui LAF specific {@link ComponentUI}
     * @param index list item index
     * @param isSelected {@code true} if the list item to paint is also the active element
     */
    public static void applyColors(JList<?> list, JComponent component, ComponentUI ui, int index, boolean isSelected) {
        Color bg = null;
        Color fg = null;

        // Only a drop onto this item, not an insert between items, changes its colors.
        JList.DropLocation dropLocation = list.getDropLocation();
        if (dropLocation != null
                && !dropLocation.isInsert()
                && dropLocation.getIndex() == index) {

            bg = DefaultLookup.getColor(
                    component, ui, "List.dropCellBackground");
            fg = DefaultLookup.getColor(
                    component, ui, "List.dropCellForeground");

            // A drop target is painted as selected. Its drop colors stay unless the inactive
            // colors below replace them.
            isSelected = true;
        }

        if (isSelected) {
            boolean isDrawInactive = DefaultLookup.getBoolean(
                    component, ui, "List.drawInactiveBackground");

            boolean isCurrentListFocused = 
                    (KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == list);
            
            boolean isEditorFocused = false;
            // Only an EditableList has an editor. For other lists editor focus stays false.
            if (list instanceof EditableList) {
                Component editorComp = ((EditableList) list).getEditorComponent();
                if (editorComp != null && editorComp.hasFocus()) {
                    isEditorFocused = true;
                }
            }
            // Inactive colors apply only when the look and feel asks for them and neither the list
            // nor its editor has focus. This keeps the active selection look while a cell is
            // edited.
            if (true == isDrawInactive && !isCurrentListFocused && !isEditorFocused) {
                fg = DefaultLookup.getColor(component, ui, "List.inactiveTextForeground");
                bg = DefaultLookup.getColor(component, ui, "List.inactiveTextBackground");
            }
            // A null lookup falls back to the list's own selection colors.
            component.setBackground((bg == null) ? list.getSelectionBackground() : bg);
            component.setForeground((fg == null) ? list.getSelectionForeground() : fg);

        } else {
            component.setBackground(list.getBackground());
            component.setForeground(list.getForeground());
        }
    }

    // Uses the look and feel's no-focus border, falling back to an empty one-pixel border.
    private Border getCellBorder() {
        Border border = DefaultLookup.getBorder(
                this, ui, "List.cellNoFocusBorder");
        if (System.getSecurityManager() != null) {
            if (border != null) {
                return border;
            }
            return secureFallbackBorder;
        } else {
            if (border != null) {
                return border;
            }
            return fallbackBorder;
        }
    }
}
