/*
 * Renders combo box items both as list rows (index >= 0) and as the combo's display value (index
 * -1), and records which case applies in inList. getInsets and paintComponent read that flag and
 * the selected and editable state captured in getListCellRendererComponent, so painting must
 * follow that call. Item text comes from the indexed text function, else the plain text function,
 * else toString. An empty text becomes a single space, or the fallback text when a non-editable
 * combo displays a null value. List rows accepted by the check predicate are returned inside a
 * shared SeparatorPanel with a separator placed before them.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.SeparatorPanel;
import de.lanteno.swing.SeparatorPosition;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import sun.swing.SwingUtilities2;

/**
 * <p>
 * Combo box renderer that paints a checkmark in front of the selected list item of non-editable combos.
 * </p>
 */
public class DarkComboBoxRenderer extends JLabel implements ListCellRenderer {

    private final JComboBox comboBox;
    /**
     * <p>
     * Whether list items reserve space for a checkmark and the selected one gets it painted.
     * </p>
     * 
     * @see DarkComboBoxRenderer#paintComponent(Graphics)
     */
    private final boolean hasCheckmark;

    /**
     * True only for a list row whose item equals the combo's selected item; paintComponent uses it
     * to decide whether to draw the checkmark.
     */
    private boolean selected;
    private boolean inList;
    private boolean editable;
    private boolean checkEnabled = true;

    // text and separator providers
    private Function<Object, String> textFunction;
    private BiFunction<Object, Integer, String> indexedTextFunction;
    private BiPredicate<Object, Integer> checkPredicate;

    private final SeparatorPanel wrapper;

    private String fallbackText;
    /**
     * The raw item text before a space or the fallback is substituted; DarkComboBoxButton reads it
     * to detect an empty display.
     */
    private String currentText;

    public DarkComboBoxRenderer(JComboBox comboBox, boolean hasCheckmark) {
        this.comboBox = comboBox;
        this.hasCheckmark = hasCheckmark;
        fallbackText = null;
        wrapper = new SeparatorPanel();
    }

    public void setTextFunction(Function<Object, String> textFunction) {
        this.textFunction = textFunction;
    }

    public void setIndexedTextFunction(BiFunction<Object, Integer, String> indexedTextFunction) {
        this.indexedTextFunction = indexedTextFunction;
    }

    public void setCheckPredicate(BiPredicate<Object, Integer> checkPredicate) {
        this.checkPredicate = checkPredicate;
    }

    /**
     * The fallback is <b>only</b> used for uneditable combos.
     * 
     * @param fallbackText
     *            to be set, might be {@code null} or empty.
     */
    public void setFallbackText(String fallbackText) {
        this.fallbackText = fallbackText;
    }

    public String getFallbackText() {
        return fallbackText;
    }

    @Override
    public Dimension getPreferredSize() {
        // Measuring with a single space keeps an empty item as tall as one with text instead of
        // letting it collapse.
        String text = getText();
        Dimension size;
        if ((text == null) || "".equals(text)) {
            setText(" ");
            size = super.getPreferredSize();
            setText("");
        } else {
            size = super.getPreferredSize();
        }
        return size;
    }

    /**
     * No border is painted; all spacing comes from getInsets.
     */
    @Override
    protected void paintBorder(Graphics g) {
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // For the display value, the selected index is used to look up the item, but selected
        // stays false because inList is false.
        inList = index >= 0;
        if (index < 0) {
            index = comboBox.getSelectedIndex();
        }

        if (index >= 0) {
            Object item = comboBox.getItemAt(index);
            // Matching uses equals, so duplicates all count as selected; with items A, B, A and A
            // selected, rows 0 and 2 both get the checkmark.
            selected = inList && ((item != null) && item.equals(comboBox.getSelectedItem()));
        } else {
            selected = false;
        }

        editable = comboBox.isEditable();

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        setFont(list.getFont());

        if (value instanceof Icon) {
            setIcon((Icon) value);
            setText("");
        } else {
            setIcon(null);
            String text;
            if (indexedTextFunction != null) {
                // Passes -1 for the display value so the function can tell it apart from a list
                // row.
                text = indexedTextFunction.apply(value, inList ? index : -1);
            } else if (textFunction != null) {
                text = textFunction.apply(value);
            } else {
                text = (value == null) ? "" : value.toString();
            }
            currentText = text;
            if ((text == null) || (text.length() == 0)) {
                // The fallback applies only to a null value shown as the display of a non-editable
                // combo, and only when the fallback text is non-empty.
                if ((value == null) && !inList && !editable && !Strings.isNullOrEmpty(fallbackText)) {
                    setText(fallbackText);
                } else {
                    setText(" ");
                }
            } else {
                setText(text);
            }
        }

        // Only list rows can be wrapped; the display value is always returned unwrapped.
        if (inList && (checkPredicate != null)) {
            boolean hasBox = checkPredicate.test(value, index);
            if (hasBox) {
                wrapper.setContent(this, SeparatorPosition.BEFORE);
                return wrapper;
            }
        }
        return this;
    }

    String getCurrentText() {
        return currentText;
    }

    @Override
    public Insets getInsets(Insets insets) {
        if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }

        if (inList) {
            insets.top = DpiScaler.scale(3);
            insets.bottom = DpiScaler.scale(3);
            // Left inset is 4 px for editable combos, 23 px when room is kept for a checkmark, and
            // 14 px otherwise, before DPI scaling.
            insets.left = DpiScaler.scale(editable ? 4 : hasCheckmark ? 23 : 14);
            insets.right = DpiScaler.scale(4);
        } else {
            insets.top = DarkLabelUI.INSETS.top;
            insets.bottom = DarkLabelUI.INSETS.bottom;
            insets.left = DarkLabelUI.INSETS.left;
            insets.right = DarkLabelUI.INSETS.right;
        }

        return insets;
    }

    /**
     * @param b
     *            indicates if list items get a checkmark if selected, or not
     */
    public void setCheckEnabled(boolean b) {
        checkEnabled = b;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (inList) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            if (selected && !editable && checkEnabled && hasCheckmark) {
                int h = getHeight();
                g.setColor(getForeground());
                // Draws the checkmark inside the 23 px left inset, at x 8 with its baseline 6
                // above the bottom; a 22 px row at scale 1 puts the baseline at y 16.
                SwingUtilities2.drawString(comboBox, g, "\u2713", DpiScaler.scale(8), h - DpiScaler.scale(6));
            }
        }

        // The label's icon and text are drawn last, over the background and the checkmark.
        super.paintComponent(g);
    }
}
