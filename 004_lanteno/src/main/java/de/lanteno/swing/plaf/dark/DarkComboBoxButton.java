/*
 * Button drawn inside a combo box, showing the selected item through the combo's renderer and
 * shared CellRendererPane on top of chrome drawn by a Painter. Its model, enabled and focus
 * answers all defer to the combo box, so the button never acts on its own. applyStates, called
 * with the combo's styles, picks the button position and a private copy of a layout recipe.
 * paintComponent builds a fresh LayoutResult on every paint, sets the position, text and
 * secondary-icon client properties for the editable or non-editable case, paints the chrome, and
 * then calls paintContents, which reads contentBounds from that layout.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.ColorPalette;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.IconType;
import de.lanteno.swing.LabelStyle;
import de.lanteno.swing.RendererWrapper;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.button.ButtonPosition;
import de.lanteno.swing.button.DefaultLayoutFactory;
import de.lanteno.swing.button.DefaultPainter;
import de.lanteno.swing.button.LayoutFactory;
import de.lanteno.swing.button.LayoutRecipe;
import de.lanteno.swing.button.LayoutResult;
import de.lanteno.swing.button.PaintDescriptor;
import de.lanteno.swing.button.Painter;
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

/**
 * Manages painting a decorated button.
 */
public class DarkComboBoxButton extends JButton {
  
  public static final LayoutRecipe editableLayout = ButtonLayoutRecipes.compactButtonLayout();
  private static PaintDescriptor editablePaint = ButtonPaintDescriptors.comboEditorDescriptor();
  private static PaintDescriptor buttonPaint = ButtonPaintDescriptors.defaultDescriptor();
  public static final LayoutRecipe defaultLayout = ButtonLayoutRecipes.defaultButtonLayout();
  public static final LayoutRecipe barLayout = ButtonLayoutRecipes.comboButtonLayout(false);
  public static final LayoutRecipe barLastLayout = ButtonLayoutRecipes.comboButtonLayout(true);
  
  /**
   * Always a private copy of a shared recipe, because paintComponent writes size.width into it on
   * every non-editable paint.
   */
  private LayoutRecipe layout;
  private Painter painter = new DefaultPainter();
  private LayoutFactory layoutFactory = new DefaultLayoutFactory();
  
  protected final JComboBox comboBox;
  protected final JList list;
  protected final CellRendererPane rendererPane;
  protected final DarkComboBoxUI comboUI;
  
  private static final Icon popupIcon   = SwingResources.getIcon(IconType.ANGLE_UP_DOWN.code(), IconSize.REGULAR, ColorPalette.iconForeground);
  private static final Icon popdownIcon = SwingResources.getIcon(IconType.ANGLE_DOWN.code(), IconSize.REGULAR, ColorPalette.iconForeground);

  /**
   * Rebuilt on every paint; paintContents reads contentBounds from it.
   */
  private LayoutResult paintLayout;
  /**
   * Reused on each paint to receive the renderer label's insets.
   */
  private final Insets labelInsets = new Insets(0, 0, 0, 0);
  
  private ButtonPosition buttonPosition;

  /**
   * Constructs a DarkComboBoxButton.
   * 
   * @param cb the combo box this button belongs to
   * @param rendererPane the pane used to paint the selected item
   */
  public DarkComboBoxButton(final DarkComboBoxUI comboUI, final JComboBox cb, final CellRendererPane rendererPane, final JList list) {
    // comboBox is still null during the JButton constructor, which is why isEnabled checks for
    // null.
    super("");
    
    putClientProperty("de.lanteno.ui.secondaryIcon", popupIcon);
    putClientProperty("JButton.buttonType", "comboboxInternal");
    
    this.comboUI = comboUI;
    comboBox = cb;

    this.rendererPane = rendererPane;
    this.list = list;
    layout = new LayoutRecipe(defaultLayout);
    // Armed mirrors pressed, setArmed is ignored, pressed counts only while the combo is enabled
    // and rollover is never reported, so press feedback follows the mouse press alone.
    setModel(new DefaultButtonModel() {
      @Override public boolean isArmed() {
        return isPressed();
      }

      @Override public boolean isEnabled() {
        return comboBox.isEnabled();
      }

      @Override public boolean isPressed() {
        return super.isPressed() && comboBox.isEnabled();
      }

      @Override public void setArmed(final boolean armed) {}

      @Override public boolean isRollover() {
        return false;
      }
    });
    setEnabled(cb.isEnabled());

  }
 


  /**
   * Focus belongs to the combo box or, when it is editable, to its editor component.
   */
  @Override
  public boolean isFocusOwner() {
    return comboBox.isFocusOwner() || (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().isFocusOwner());
  }

  @Override
  public boolean hasFocus() {
    return comboBox.hasFocus() || (comboBox.isEditable() && comboBox.getEditor().getEditorComponent().hasFocus());
  }

  /**
   * Always returns an empty string.
   */
  @Override
  public String getText() {
    return "";
  }

  /**
   * Follows the enabled state of the combo box.
   */
  @Override
  public boolean isEnabled() {
    return comboBox == null ? true : comboBox.isEnabled();
  }

  /**
   * Returns false to prevent focus from entering the button.
   */
  @Override
  public boolean isFocusTraversable() {
    return false;
  }

  /**
   * Unlike DarkButtonUI, FIRST wins when both FIRST and LAST are set. Outside a bar the position
   * field goes back to null; the client property is not cleared here, but every non-editable paint
   * rewrites it from the field.
   */
  void applyStates(final Set<LabelStyle> states) {
    
    if (states.contains(LabelStyle.BUTTON_BAR)) {
      setOpaque(false);
      if(states.contains(LabelStyle.FIRST)) {
        buttonPosition = ButtonPosition.FIRST;
      }
      else if(states.contains(LabelStyle.LAST)){
        buttonPosition = ButtonPosition.LAST;
      }
      else {
        buttonPosition = ButtonPosition.MIDDLE;
      }
      layout = new LayoutRecipe(buttonPosition == ButtonPosition.LAST ? barLastLayout : barLayout);
      putClientProperty("de.lanteno.ui.buttonPosition", buttonPosition);
    }
    else {
      setOpaque(true);
      buttonPosition = null;
      layout = new LayoutRecipe(defaultLayout);
    }
  }
  
  @Override
  public void paintComponent(final Graphics g) {
    final boolean isEditable = comboBox.isEditable();

    int x = 0;
    int y = 0;
    int width = getWidth();
    int height = getHeight();

    // The background is only filled when the combo box itself is opaque.
    if (comboBox.isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, width, height);
    }
    
    PaintDescriptor paintDescriptor;
    // Editable combos use the fixed compact recipe, no text, the popdown icon and position LAST.
    // These client properties are written on every paint.
    if (isEditable) {
      
      putClientProperty("de.lanteno.ui.hasText", false);
      putClientProperty("de.lanteno.ui.secondaryIcon", popdownIcon);
      putClientProperty("de.lanteno.ui.buttonPosition", ButtonPosition.LAST);
      paintLayout = layoutFactory.create(this, editableLayout);
      paintDescriptor = editablePaint;
      
      
    }
    else {
      
      putClientProperty("de.lanteno.ui.buttonPosition", buttonPosition);
      putClientProperty("de.lanteno.ui.hasText", true);
      putClientProperty("de.lanteno.ui.secondaryIcon", popupIcon);
      
      // The recipe's width is set to the full component width before the layout is built.
      layout.size.width = width;
      paintLayout = layoutFactory.create(this, layout);
      paintDescriptor = buttonPaint;
    }

    final ButtonModel model = getModel();
    // Embedded combos paint over the full area without subtracting insets, and contents are always
    // painted.
    if (DarkComboBoxUI.isEmbedded(comboBox)) {
      painter.paint(g, this, paintLayout, paintDescriptor);
      paintContents(g, model, isEditable, getInsets(), x, y, width, height);
    }
    else {
      Insets buttonInsets = getInsets();
      // Example: insets of 2 on a 100x24 button give x=2, y=2, width 96 and height 20.
      if (!isEditable) {
        x += buttonInsets.left;
        y += buttonInsets.top;
        width -= buttonInsets.left + buttonInsets.right;
        height -= buttonInsets.top + buttonInsets.bottom;
      }
     
      // Nothing is painted when the insets leave no area.
      if (height <= 0 || width <= 0) {
        return;
      }
     
      painter.paint(g, this, paintLayout, paintDescriptor);

      // Editable combos get only the chrome here; the selected item is not drawn.
      if (!isEditable) {
        paintContents(g, model, false, buttonInsets, x, y, width, height);
      }
    }
  }

  @SuppressWarnings("boxing")
  protected void paintContents(final Graphics g, final ButtonModel model, final boolean isEditable, final Insets buttonInsets, int x, int y, int width, int height) {
      ListCellRenderer renderer = comboBox.getRenderer();
      Object selectedItem = comboBox.getSelectedItem();

      Component c = renderer.getListCellRendererComponent(list, selectedItem, -1, false, false);
      if (c instanceof RendererWrapper) {
        c = ((RendererWrapper) c).unwrap();
      }
      
      // Example: a standalone non-editable width of 96 drops by 30 to 66, then by 4 more to 62
      // when not in a bar, which also takes 4 off the height.
      if(!isEditable && !DarkComboBoxUI.isEmbedded(comboBox)) {
        width -= 30;
        if (buttonPosition == null) {
          height -= 4;
          width -= 4;
        }
      }
      
      c.setFont(rendererPane.getFont());
      if (model.isArmed() && model.isPressed()) {
        if (isOpaque()) c.setBackground(UIManager.getColor("Button.select"));
        c.setForeground(comboBox.getForeground());
      } else if (!comboBox.isEnabled()) {
        if (isOpaque()) c.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
        c.setForeground(UIManager.getColor("ComboBox.disabledForeground"));
      } else {
        c.setForeground(comboBox.getForeground());
        c.setBackground(comboBox.getBackground());
      }
      
      // An empty label text is drawn with the placeholder font and color.
      if (c instanceof DarkComboBoxRenderer && Strings.isNullOrEmpty(((DarkComboBoxRenderer) c).getLabelText())) {
        c.setFont(ColorPalette.placeholderFont);
        c.setForeground(ColorPalette.placeholderForeground);
      }
      
      boolean shouldValidate = false;
      // JPanel renderers are validated by the renderer pane so their children are laid out before
      // painting.
      if (c instanceof JPanel) {
        shouldValidate = true;
      }

      // A UIResource background is swapped for fully transparent during painting, so the chrome
      // shows through, and restored afterwards.
      Color bg = c.getBackground();
      boolean uiResource = bg instanceof UIResource;
      if (uiResource) {
        c.setBackground(new Color(0, 0, 0, 0));
      }
      
      // The label insets are subtracted so the text itself, not the label border, lines up with
      // contentBounds.
      if (c instanceof JLabel) {
        ((JLabel) c).getInsets(labelInsets);
      }
      else {
        labelInsets.set(0, 0, 0, 0);
      }
      
      // Example: contentBounds y=3 and height 16, a painting height of 20, no bar position and
      // zero label insets give y = 3 + (16 - 20) / 2 = 1; in a bar the extra 1 gives (17 - 20) /
      // 2, which integer division makes -1.
      rendererPane.paintComponent(g, c, this,
          paintLayout.contentBounds.x - labelInsets.left,
          paintLayout.contentBounds.y - labelInsets.top + ((paintLayout.contentBounds.height + ((buttonPosition == null) ? 0 : 1) - height) / 2),
          width,
          height,
          shouldValidate);
      
      if (uiResource) {
        c.setBackground(bg);
      }

   }
}
