/*
 * Paints the arrow button that forms the face of a combo box. On each paint it works out a button
 * layout, draws the button body through a ButtonPainter, and then draws the combo's selected item
 * into the layout's text bounds using the combo's renderer and the shared CellRendererPane. Focus
 * and enabled state come from the owning combo box, so the button shows focus while the combo or
 * its editor component has it. updateButtonBar picks standalone or button-bar metrics from the
 * style classes, and paintComponent chooses the editable or non-editable metrics, painters and
 * arrow icon on every paint.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.SeparatorPanel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonLayout;
import de.lanteno.swing.button.ButtonLayout2;
import de.lanteno.swing.button.ButtonLayoutFactory;
import de.lanteno.swing.button.ButtonMetrics;
import de.lanteno.swing.button.ButtonPainter;
import de.lanteno.swing.button.ButtonPainter2;
import de.lanteno.swing.button.ButtonStyleMap;
import de.lanteno.swing.button.Position;
import de.lanteno.swing.plaf.dark.button.ButtonLayoutRecipes;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Set;

import javax.swing.ButtonModel;
import javax.swing.CellRendererPane;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

public class DarkComboBoxButton extends JButton {

    /**
     * Metrics for editable combos, where the button is painted as a square last segment beside the
     * editor.
     */
    public static final ButtonMetrics editableLayout = ButtonLayoutRecipes.squareRecipe();
    private static ButtonStyleMap editablePaintDescriptor = ButtonPaintDescriptors.blackTextPainters();
    private static ButtonStyleMap normalPaintDescriptor = ButtonPaintDescriptors.normalPainters();

    public static final ButtonMetrics defaultLayout = ButtonLayoutRecipes.standardRecipe();
    public static final ButtonMetrics barLayout = ButtonLayoutRecipes.segmentRecipe(true);
    public static final ButtonMetrics barLastLayout = ButtonLayoutRecipes.segmentRecipe(false);


    /**
     * A per-instance copy of one of the static metrics, because paintComponent writes
     * maximumSize.width into it and a shared static instance would carry one combo's width over to
     * the others.
     */
    private ButtonMetrics layout;

    private ButtonPainter buttonPainter = new ButtonPainter2();
    private ButtonLayoutFactory bodyLayoutCalculator = new ButtonLayout2();


    protected final JComboBox comboBox;
    protected final JList list;
    protected final CellRendererPane rendererPane;
    protected final DarkComboBoxUI comboUI;

    private static final Icon angleUpDownIcon = SwingResources.getIcon(IconName.ANGLE_UO_DOWN.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    private static final Icon angleDownIcon = SwingResources.getIcon(IconName.ANGLE_DOWN.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY);

    /**
     * Recomputed in each paintComponent call; paintSelectedItem reads textBounds from it, so it
     * must only run after paintComponent has set it.
     */
    private ButtonLayout layoutInfo; 
    /**
     * Buffer reused for the renderer label's padding, so painting the selected item needs no new
     * Insets each time.
     */
    private final Insets paddingInsets = new Insets(0, 0, 0, 0);

    /**
     * Null when the combo is not in a button bar; otherwise FIRST, MIDDLE or LAST, as chosen in
     * updateButtonBar.
     */
    private Position barPosition;

    public DarkComboBoxButton(DarkComboBoxUI comboUI, JComboBox c, CellRendererPane renderPane, JList list) {
        super("");
        putClientProperty("de.lanteno.ui.secondaryIcon", angleUpDownIcon);
        putClientProperty("JButton.buttonType", "comboboxInternal");
        this.comboUI = comboUI;
        comboBox = c;
        this.rendererPane = renderPane;
        this.list = list;
        layout = new ButtonMetrics(defaultLayout);

        // The model stays armed while the mouse is pressed, even after the pointer leaves the
        // button; paintSelectedItem tests armed and pressed together to pick the pressed colors.
        setModel(new DefaultButtonModel() {
            @Override
            public void setArmed(boolean b) {
                super.setArmed(isPressed() || b);
            }
        });
        setEnabled(c.isEnabled());
    }

    @Override
    public boolean isFocusOwner() {
        return comboBox.isFocusOwner() || (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().isFocusOwner());
    }

    @Override
    public boolean hasFocus() {
        return comboBox.hasFocus() || (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().hasFocus());
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        // comboBox is null only until the constructor assigns it; until then the button reports
        // itself enabled.
        return comboBox == null ? true : comboBox.isEnabled();
    }

    @Override
    public boolean isFocusTraversable() {
        // The button is never a focus stop of its own; focus stays on the combo, and isFocusOwner
        // and hasFocus mirror the combo's focus.
        return false;
    }

    /**
     * Call whenever the style classes change. FIRST is checked before LAST, so a component
     * carrying both is treated as FIRST; with neither it counts as MIDDLE.
     */
    void updateButtonBar(Set<StyleClass> styles) {
        if (styles.contains(StyleClass.BUTTON_BAR)) {
            setOpaque(false);
            if (styles.contains(StyleClass.FIRST)) {
                barPosition = Position.FIRST;
            } else if (styles.contains(StyleClass.LAST)) {
                barPosition = Position.LAST;
            } else {
                barPosition = Position.MIDDLE;
            }
            // Only the LAST position uses the closed-end segment metrics; FIRST and MIDDLE share
            // barLayout.
            layout = new ButtonMetrics(barPosition == Position.LAST ? barLastLayout : barLayout);
            putClientProperty("de.lanteno.ui.buttonPosition", barPosition);
        } else {
            setOpaque(true);
            barPosition = null;
            layout = new ButtonMetrics(defaultLayout);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        boolean editable = comboBox.isEditable();

        int x = 0;
        int y = 0;
        int w = getWidth();
        int h = getHeight();

        if (comboBox.isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }

        ButtonStyleMap paintDescriptor;

        // An editable combo always paints as a last segment with the down arrow and no text,
        // whatever barPosition is, because the editor sits to its left.
        if (editable) {
            putClientProperty("de.lanteno.ui.hasText", false);
            putClientProperty("de.lanteno.ui.secondaryIcon", angleDownIcon);
            putClientProperty("de.lanteno.ui.buttonPosition", Position.LAST);
            layoutInfo = bodyLayoutCalculator.createLayout(this, editableLayout);
            paintDescriptor = editablePaintDescriptor;
        } else {
            putClientProperty("de.lanteno.ui.buttonPosition", barPosition);
            putClientProperty("de.lanteno.ui.hasText", true);
            putClientProperty("de.lanteno.ui.secondaryIcon", angleUpDownIcon);
            // Stretches the metrics to the current width so the computed layout fills the whole
            // button.
            layout.maximumSize.width = w;
            layoutInfo = bodyLayoutCalculator.createLayout(this, layout);
            paintDescriptor = normalPaintDescriptor;
        }

        ButtonModel model = getModel();
        // A combo used as a table cell editor paints its body and item over the full area, with no
        // inset reduction and no size check.
        if (DarkComboBoxUI.isTableCellEditor(comboBox)) {
            buttonPainter.paint(g, this, layoutInfo, paintDescriptor);
            paintSelectedItem(g, model, editable, getInsets(), x, y, w, h);
        } else {
            Insets insets = getInsets();

            // Only non-editable buttons shrink by their insets; for example, width 120 with left
            // and right insets of 2 gives w = 116.
            if (!editable) {
                y += insets.top;
                x += insets.left;
                w -= insets.left + insets.right;
                h -= insets.top + insets.bottom;
            }

            // Nothing is painted once the insets use up the whole area.
            if (h > 0 && w > 0) {
                buttonPainter.paint(g, this, layoutInfo, paintDescriptor);

                if (!editable) {
                    paintSelectedItem(g, model, false, insets, x, y, w, h);
                }
            }
        }
    }

    protected void paintSelectedItem(Graphics g, ButtonModel model, boolean editable, Insets insets, int x, int y, int w, int h) {
        ListCellRenderer renderer = comboBox.getRenderer();
        Object selectedItem = comboBox.getSelectedItem();

        // Index -1 makes the renderer draw the combo's display value rather than a list row.
        Component c = renderer.getListCellRendererComponent(list, selectedItem, -1, false, false);
        // Rows with a separator come back wrapped; only the wrapped content is drawn in the
        // button, without the separator.
        if (c instanceof SeparatorPanel) {
            c = ((SeparatorPanel) c).getContent();
        }

        // Reserves 30 px for the arrow, and 4 more in each direction for a standalone combo; for
        // example, w 116 becomes 82 and h 24 becomes 20.
        if (!editable && !DarkComboBoxUI.isTableCellEditor(comboBox)) {
            w -= 30;
            if (barPosition == null) {
                h -= 4;
                w -= 4;
            }
        }

        c.setFont(rendererPane.getFont());

        if (model.isArmed() && model.isPressed()) {
            if (isOpaque()) {
                c.setBackground(UIManager.getColor("Button.select"));
            }
            c.setForeground(comboBox.getForeground());
        } else if (!comboBox.isEnabled()) {
            if (isOpaque()) {
                c.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            }
            c.setForeground(UIManager.getColor("ComboBox.disabledForeground"));
        } else {
            c.setForeground(comboBox.getForeground());
            c.setBackground(comboBox.getBackground());
        }

        // An empty display text, which covers both the fallback case and a blank item, is drawn in
        // light italic gray as a placeholder.
        if (c instanceof DarkComboBoxRenderer) {
            String currentText = ((DarkComboBoxRenderer) c).getCurrentText();
            if (Strings.isNullOrEmpty(currentText)) {
                c.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
                c.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
            }
        }

        boolean shouldValidate = false;
        // A panel has to be validated so its children are laid out before the renderer pane paints
        // it.
        if (c instanceof JPanel) {
            shouldValidate = true;
        }

        Color background = c.getBackground();
        // A background that is a UIResource comes from look-and-feel defaults. It is swapped for a
        // fully transparent color so the painted button body shows through, and it is restored
        // afterwards.
        boolean isTransparent = background instanceof UIResource;

        if (isTransparent) {
            c.setBackground(new Color(0, 0, 0, 0));
        }

        // The label's own padding is subtracted so its text lines up with textBounds. For example,
        // with textBounds.y 5, height 16 and h 20 outside a bar, the y position is 5 - top + (16 -
        // 20) / 2 = 3 - top.
        if (c instanceof JLabel) {
            ((JLabel) c).getInsets(paddingInsets);
        } else {
            paddingInsets.set(0, 0, 0, 0);
        }

        // The renderer component is vertically centered within the text bounds of the button layout.
        rendererPane.paintComponent(g, c, this, layoutInfo.textBounds.x - paddingInsets.left, layoutInfo.textBounds.y - paddingInsets.top + (layoutInfo.textBounds.height + (barPosition != null ? 1 : 0) - h) / 2, w, h, shouldValidate);

        // Restores the original color on the renderer component, which is also used for the list
        // rows.
        if (isTransparent) {
            c.setBackground(background);
        }
    }
}
