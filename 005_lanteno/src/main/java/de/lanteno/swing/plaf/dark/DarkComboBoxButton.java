/*
 * Draws the closed face of a combo box as a button and mirrors the combo box's enabled and focus
 * state. applyStates picks a plain or bar layout and a position from style classes. paintComponent
 * rebuilds the geometry on every call and picks between two faces. The editable face shows only
 * the arrow part. The full face draws the selected item through the combo's own cell renderer into
 * the geometry's text bounds. Client properties for text, secondary icon and position are set
 * again on each paint before the painter runs.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.RendererWrapper;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.Theme;
import de.lanteno.swing.button.ButtonGeometry;
import de.lanteno.swing.button.ButtonLayout;
import de.lanteno.swing.button.ButtonPainter;
import de.lanteno.swing.button.ButtonPainter2;
import de.lanteno.swing.button.ButtonPosition;
import de.lanteno.swing.button.DefaultGeometryFactory;
import de.lanteno.swing.button.GeometryFactory;
import de.lanteno.swing.button.PaintRecipe;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

public class DarkComboBoxButton extends JButton {
    
    public static final ButtonLayout LIST_LAYOUT = ButtonLayoutRecipes.createIconLayout();
    private static final PaintRecipe EDITABLE_PAINT = ButtonPaintDescriptors.createDisabledPaints();

    private static final PaintRecipe BAR_PAINT = ButtonPaintDescriptors.createRolloverPaints();

    private static final PaintRecipe PLAIN_PAINT = ButtonPaintDescriptors.createDefaultPaints();

    public static final ButtonLayout PLAIN_LAYOUT = ButtonLayoutRecipes.createDefaultLayout();
    public static final ButtonLayout BAR_FIRST_LAYOUT = ButtonLayoutRecipes.createSplitLayout(true);
    public static final ButtonLayout BAR_LAST_LAYOUT = ButtonLayoutRecipes.createSplitLayout(false);

    /**
     * Recipe for the non-editable face; applyStates replaces it, and paintComponent writes the
     * current width into it before each geometry build.
     */
    private ButtonLayout layout;

    private final ButtonPainter painter = new ButtonPainter2();
    private final GeometryFactory geometryFactory = new DefaultGeometryFactory();
    
    protected final JComboBox comboBox;
    protected final JList list; 
    protected final CellRendererPane rendererPane;
    protected final DarkComboBoxUI comboBoxUI;

    private static final Icon editableIcon = SwingResources.getIcon(IconName.ANGLE_UP_DOWN.getResourceName(),
                                                                          IconSize.REGULAR,
                                                                          Theme.SURFACE_COLOR);

    private static final Icon arrowIcon = SwingResources.getIcon(IconName.ANGLE_DOWN.getResourceName(),
                                                                       IconSize.REGULAR,
                                                                       Theme.SURFACE_COLOR);

    private ButtonGeometry geometry;
    
    private final Insets cellInsets = new Insets(0, 0, 0, 0);

    private ButtonPosition position;

    private boolean barMode;
    
    public DarkComboBoxButton(DarkComboBoxUI comboBoxUI, JComboBox c, CellRendererPane rendererPane, JList list) {
        super("");

        // Until the first paint decides between the editable and non-editable face, the up-down
        // icon is the secondary icon.
        putClientProperty("de.lanteno.ui.secondaryIcon", editableIcon);
        putClientProperty("JButton.buttonType", "comboboxInternal");

        this.comboBoxUI = comboBoxUI;
        this.comboBox = c;
        this.rendererPane = rendererPane;
        this.list = list;

        layout = new ButtonLayout(PLAIN_LAYOUT);

        // The model reports enabled from the combo box. isPressed still checks the model's own
        // enabled flag, and rollover is forced off while the combo box is disabled.
        setModel(new DefaultButtonModel() {
            @Override
            public boolean isEnabled() {
                return DarkComboBoxButton.this.comboBox.isEnabled();
            }

            @Override
            public boolean isPressed() {
                return super.isEnabled() ? super.isPressed() : false;
            }

            @Override
            public void setRollover(boolean in) {
                super.setRollover(isEnabled() ? in : false);
            }
        });
        setEnabled(c.isEnabled());
    }
    
    /**
     * Focus is reported from the combo box, or from its editor component when editable, while
     * isFocusable keeps this button itself out of focus traversal.
     */
    @Override
    public boolean isFocusOwner() {
        return comboBox.isFocusOwner() ||
               (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().isFocusOwner());
    }

    @Override
    public boolean hasFocus() {
        return comboBox.hasFocus() ||
                (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().hasFocus());
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        // comboBox is null until the constructor assigns it after super(""), so any call before
        // then reports enabled.
        return comboBox==null? true : comboBox.isEnabled();
    }
    
    @Override
    public boolean isFocusable() {
        return false;
    }

    /**
     * In bar mode FIRST wins over LAST, and every position other than LAST uses BAR_FIRST_LAYOUT,
     * so a middle segment shares the first-segment recipe. Outside bar mode position is null,
     * which paintSelectedItem treats as the plain case.
     */
    void applyStates(Set<StyleClass> styles) {
        if (styles.contains(StyleClass.BUTTON_BAR)) {
            barMode = true;
            setOpaque(false);

            // Update button positioning
            if (styles.contains(StyleClass.FIRST)) {
                position = ButtonPosition.FIRST;
            } else if (styles.contains(StyleClass.LAST)) {
                position = ButtonPosition.LAST;
            } else {
                position = ButtonPosition.MIDDLE;
            }
            
            layout = new ButtonLayout(position == ButtonPosition.LAST? BAR_LAST_LAYOUT : BAR_FIRST_LAYOUT);
            putClientProperty("de.lanteno.ui.buttonPosition", position);
        } else {
            barMode = false;
            setOpaque(true);
            position = null;
            layout = new ButtonLayout(PLAIN_LAYOUT);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        boolean editable = comboBox.isEditable();

        int x = 0, y = 0, width = getWidth(), height = getHeight();

        // even when we won't paint the text (with our widget) we do paint the
        // background.
        if (comboBox.isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, width, height);
        }

        PaintRecipe paintDescriptor;
        // The editable face has no text, shows the down arrow and forces position LAST with the
        // fixed LIST_LAYOUT. The non-editable face uses the stored position and layout, with the
        // width set to the button width, and the bar or plain paint map.
        if (editable) {
            putClientProperty("de.lanteno.ui.hasText", false);
            putClientProperty("de.lanteno.ui.secondaryIcon", arrowIcon);
            putClientProperty("de.lanteno.ui.buttonPosition", ButtonPosition.LAST);
            geometry = geometryFactory.createGeometry(this, LIST_LAYOUT);
            paintDescriptor = EDITABLE_PAINT;
        } else {
            putClientProperty("de.lanteno.ui.buttonPosition", position);
            putClientProperty("de.lanteno.ui.hasText", true);
            putClientProperty("de.lanteno.ui.secondaryIcon", editableIcon);
            layout.size.width = width;
            geometry = geometryFactory.createGeometry(this, layout);
            paintDescriptor = barMode ? BAR_PAINT : PLAIN_PAINT;
        }

        ButtonModel model = getModel();

        // as a table cell editor the insets are not subtracted.
        if (DarkComboBoxUI.isTableCellEditor((JComponent) comboBox)) {
            // The table-editor path paints whatever the size and always draws the item, passing
            // the full bounds and the editable flag.
            painter.paint(g, this, geometry, paintDescriptor);
            paintSelectedItem(g, model, editable,getInsets(), x, y, width, height);
        } else {
            Insets i = getInsets();

            // Insets shrink the item area only for the non-editable face. For example, a 120x24
            // button with insets of 2 on every side leaves x=2, y=2, width 116 and height 20.
            if (!editable) {
                x += i.left;
                y += i.top;
                width -= (i.left + i.right);
                height -= (i.top + i.bottom);
            }

            if ((height > 0) && (width > 0)) {
                painter.paint(g, this, geometry, paintDescriptor);

                if (!editable) {
                    paintSelectedItem(g, model, false, i, x, y, width, height);
                }
            }
        }
    }

    protected void paintSelectedItem(Graphics g, ButtonModel model, boolean editable, Insets i, int x, int y, int width, int height) {
        ListCellRenderer renderer = comboBox.getRenderer();
        Object value = comboBox.getSelectedItem();

        // Index -1 with no selection or focus asks the renderer for the combo's current value.
        Component c = renderer.getListCellRendererComponent(list, value, -1, false, false);

        if (c instanceof RendererWrapper) {
            c = ((RendererWrapper)c).getComponent();
        }

        // Outside a table editor, 30 pixels of width are reserved, plus 4 in each direction when
        // no position is set. For example, width 116 and height 20 become 82 and 16 for a plain
        // button.
        if (!editable && !DarkComboBoxUI.isTableCellEditor((JComponent) comboBox)) {
            width -= 30;
            if (position == null) {
                height -= 4;
                width -= 4;
            }
        }

        c.setFont(rendererPane.getFont());
        // Colours are chosen in this order: armed and pressed, then disabled, then normal. In the
        // first two cases the background is changed only when this button is opaque.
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
        
        // An empty or null last text from DarkComboBoxRenderer is shown in the placeholder font
        // and colour.
        if (c instanceof DarkComboBoxRenderer && Strings.isNullOrEmpty(((DarkComboBoxRenderer)c).getLastText())) {
            c.setFont(ButtonFonts.PLACEHOLDER);
            c.setForeground(Theme.OVERLAY_175);
        }

        // a JPanel renderer is laid out while painting.
        boolean shouldValidate = false;
        if (c instanceof JPanel)  {
            shouldValidate = true;
        }

        // A UIResource background is replaced by a fully transparent colour while painting and
        // restored afterwards; any other background is painted as set.
        Color bgColor = c.getBackground();
        boolean bgColorResource = bgColor instanceof UIResource;
        if (bgColorResource) {
            c.setBackground(new Color(0,0,0,0));
        }
        
        // A JLabel's insets are subtracted so that its text, not its border, lines up with
        // textBounds.
        if (c instanceof JLabel) {
            ((JLabel) c).getInsets(cellInsets);
        } else {
            cellInsets.set(0, 0, 0, 0);
        }

        // The item is moved up so the given height centres on textBounds: with height 16 and
        // textBounds.height 12, ceil(4 / 2f) = 2 is taken off textBounds.y minus the top inset.
        rendererPane.paintComponent(g, c, this, geometry.textBounds.x - cellInsets.left, geometry.textBounds.y - cellInsets.top - (int) Math.ceil((height - geometry.textBounds.height)/2f),
                                    width, height,
                shouldValidate);

        if (bgColorResource) {
            c.setBackground(bgColor);
        }
    }
    
}
