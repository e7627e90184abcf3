/*
 * Look-and-feel delegate for buttons that turns the set of style classes observed on its button
 * into a layout recipe, a paint descriptor, button flags, an empty border and client properties,
 * then draws through a Painter. installUI stores the button, registers applyStates as the
 * style-class observer and attaches one listener for property and component events. applyStates,
 * that listener and resizes drop the cached LayoutResult, and computeLayout rebuilds it lazily
 * from the layout factory. paint, getPreferredSize, layoutOf and contains all read that same
 * cached result, so anything that changes geometry has to go through clearLayout. A pending-size
 * flag lets the first paint after the button gains a nonzero size discard a layout that was
 * computed while it was still 0x0.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.IconType;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.button.DefaultLayoutFactory;
import de.lanteno.swing.button.DefaultPainter;
import de.lanteno.swing.button.ButtonPosition;
import de.lanteno.swing.button.LayoutFactory;
import de.lanteno.swing.button.LayoutRecipe;
import de.lanteno.swing.button.LayoutResult;
import de.lanteno.swing.button.PaintDescriptor;
import de.lanteno.swing.button.Painter;
import de.lanteno.swing.plaf.dark.button.ButtonLayoutRecipes;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.swingx.prompt.BuddyButton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Button UI that picks a layout recipe and paint descriptor from the StyleClass set pushed by
 * StyleClasses. It caches the computed LayoutResult and drops the cache on property, model and
 * size changes.
 */
public class DarkButtonUI extends BasicButtonUI {
  
	public static final int NONE = -1;
	
  /**
   * Recipes built once and shared by every instance; applyStates only assigns one of them by
   * reference to the layout field.
   */
  public static final LayoutRecipe defaultLayout       = ButtonLayoutRecipes.defaultButtonLayout();
  public static final LayoutRecipe borderedLayout      = ButtonLayoutRecipes.paddedButtonLayout();
  public static final LayoutRecipe largeLayout         = ButtonLayoutRecipes.largeButtonLayout();
  public static final LayoutRecipe nakedLayout         = ButtonLayoutRecipes.flatButtonLayout();
  public static final LayoutRecipe nakedNoInsetsLayout = ButtonLayoutRecipes.borderlessButtonLayout();
  public static final LayoutRecipe barLayout           = ButtonLayoutRecipes.comboButtonLayout(false);
  public static final LayoutRecipe barLastLayout       = ButtonLayoutRecipes.comboButtonLayout(true);
  public static final LayoutRecipe tableHeaderLayout   = ButtonLayoutRecipes.segmentButtonLayout();
  
  /**
   * Secondary icons for POPDOWN and POPUP are built once; the NEXT icon is built on every
   * applyStates call instead, because its size and color depend on other style classes.
   */
  private static final Icon popdownIcon = SwingResources.getIcon(IconType.ANGLE_DOWN.code(), IconSize.REGULAR, ThemeConstants.LIGHT_GRAY);
  private static final Icon popupIcon   = SwingResources.getIcon(IconType.ANGLE_UP_DOWN.code(), IconSize.REGULAR, ThemeConstants.LIGHT_GRAY);
  
  /**
   * Band 3 of a TYPE_INT_ARGB raster is alpha, which hitsIconMask samples.
   */
  private static final int ALPHA_CHANNEL = 3;
  
  private static Logger logger = LoggerFactory.getLogger(DarkButtonUI.class);
  private static PaintDescriptor defaultPaint             = ButtonPaintDescriptors.defaultDescriptor();
  private static PaintDescriptor emphasizedPaint          = ButtonPaintDescriptors.emphasizedDescriptor();
  private static PaintDescriptor filledPaint              = ButtonPaintDescriptors.filledDescriptor();
  private static PaintDescriptor nakedPaint               = ButtonPaintDescriptors.nakedDescriptor(false);
  private static PaintDescriptor nakedEmphasizedPaint     = ButtonPaintDescriptors.nakedDescriptor(true);
  
  /**
   * One object serves both listener interfaces, so uninstallUI can remove exactly what installUI
   * added.
   */
  private final InvalidationListener invalidationListener = new InvalidationListener();

  AbstractButton button;
  /**
   * Null means stale; computeLayout rebuilds it on the next paint, size query or hit test.
   */
  LayoutResult cachedLayout = null;
  /**
   * Starts true and is set again whenever a layout is computed while the button is 0x0; paint
   * clears it once the button has a real size.
   */
  private boolean pendingSizeCheck = true;
  /**
   * Non-null only while BUTTON_ICON_MASKED is set; contains then tests this image's alpha instead
   * of the layout outline.
   */
  private BufferedImage iconMask;
  
  private LayoutRecipe layout = defaultLayout;
  private PaintDescriptor paintDescriptor = defaultPaint;
  private Painter painter = new DefaultPainter();
  private LayoutFactory layoutFactory = new DefaultLayoutFactory();
  
  /**
   * Returns null for buttons whose UI is some other delegate, such as BuddyButton, which createUI
   * gives a plain BasicButtonUI.
   */
  public static DarkButtonUI fromButton(final AbstractButton button) {
    final ButtonUI ui = button.getUI();
    if (ui instanceof DarkButtonUI) {
      return((DarkButtonUI) ui);
    }
    return null;
  }

  /**
   * BuddyButton gets the stock delegate, so no style-class observer or cached layout is set up for
   * it.
   */
  public static ComponentUI createUI(final JComponent c) {
    if (c instanceof BuddyButton) {
      return new BasicButtonUI();
    }
    return new DarkButtonUI();
  }

  /**
   * Exposes the same cached layout that painting uses; for a button without this delegate it
   * throws NullPointerException instead of returning null.
   */
  public static LayoutResult layoutOf(final AbstractButton button) {
    final ButtonUI ui = button.getUI();
    if (ui instanceof DarkButtonUI) {
      return((DarkButtonUI) ui).computeLayout();
    }
    throw new NullPointerException("installUI was not called");
  }

  @Override
  public void installUI(final JComponent c) {
    super.installUI(c);
    // Must be set before StyleClasses.install, because applyStates dereferences it.
    this.button = (AbstractButton) c;
    // applyStates runs on each style-class change and always ends with clearLayout, so a new
    // recipe is never painted with old geometry.
    StyleClasses.observeStyleClasses(c, this::applyStates);
    button.addPropertyChangeListener(invalidationListener);
    button.addComponentListener(invalidationListener);
  }

  @Override
  public void uninstallUI(final JComponent c) {
    button.removePropertyChangeListener(invalidationListener);
    button.removeComponentListener(invalidationListener);
    // Dropping the cache here keeps a later installUI on another button from reusing this
    // geometry.
    clearLayout();
    super.uninstallUI(c);
  }

  final void clearLayout() {
    cachedLayout = null;
  }
  
  /**
   * Works out the button's position for bar and segment styles first, then picks recipe,
   * descriptor and flags. FIRST with LAST yields MIDDLE, FIRST alone yields FIRST, LAST alone
   * yields LAST and sets isLast, and neither yields MIDDLE; isLast is read only in the plain bar
   * branch to choose barLastLayout.
   */
  protected void applyStates(final Set<StyleClass> states) {

    boolean isBar = states.contains(StyleClass.BUTTON_BAR);
    boolean isSegment = states.contains(StyleClass.BUTTON_SEGMENT);
    boolean tableHeader = states.contains(StyleClass.TABLE_HEADER);
    boolean isLast = false;
    ButtonPosition position = null;
    
    if (isBar || isSegment) {
      if(states.contains(StyleClass.FIRST)) {
        if (states.contains(StyleClass.LAST)) {
          position = ButtonPosition.MIDDLE;
        }
        else {
          position = ButtonPosition.FIRST;
        }
      }
      else if(states.contains(StyleClass.LAST)){
        position = ButtonPosition.LAST;
        isLast = true;
      }
      else {
        position = ButtonPosition.MIDDLE;
      }
      button.putClientProperty("de.lanteno.ui.buttonPosition", position);
      
    }
    else {
      // Cleared outside bar and segment styles, so a button leaving a bar does not keep its old
      // position.
      button.putClientProperty("de.lanteno.ui.buttonPosition", null);
    }
    
    // For CI buttons SIZE_LARGE takes precedence over naked or bordered; the font is only set when
    // the caller has not set one.
    if (states.contains(StyleClass.CI_BUTTON)) {
      final boolean large = states.contains(StyleClass.SIZE_LARGE);
      final boolean emphasized = states.contains(StyleClass.EMPHASIZED);
      if(states.contains(StyleClass.NAKED)){
        layout = large ? largeLayout : nakedLayout;
        paintDescriptor = emphasized ? nakedEmphasizedPaint : nakedPaint;
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(true);
      }
      else {
        layout = large ? largeLayout : borderedLayout;
        paintDescriptor = emphasized ? emphasizedPaint : filledPaint;
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);
        button.setRolloverEnabled(false);
      }
      button.setFocusPainted(false);
      button.setOpaque(false);
      button.setRequestFocusEnabled(false);
      if (!button.isFontSet()) {
        button.setFont(ThemeConstants.buttonFont);
      }
    }
    else {
      // Non-CI naked buttons always get the naked font, and BUTTON_NO_INSETS picks the inset-free
      // recipe.
      if (states.contains(StyleClass.NAKED)) {
        layout = states.contains(StyleClass.BUTTON_NO_INSETS) ? nakedNoInsetsLayout : nakedLayout;
        paintDescriptor = states.contains(StyleClass.EMPHASIZED) ? nakedEmphasizedPaint : nakedPaint;
        button.setFont(ThemeConstants.nakedButtonFont);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(true);
        button.setOpaque(false);
        button.setRequestFocusEnabled(false);
        button.setRolloverEnabled(true);
      }
      else {
        // BUTTON_BAR takes precedence over TABLE_HEADER; segment buttons without either fall back
        // to defaultLayout.
        if (isBar) {
          layout = isLast ? barLastLayout : barLayout;
        }
        else if (tableHeader) {
          layout = tableHeaderLayout;
        }
        else {
          layout = defaultLayout;
        }
        paintDescriptor = defaultPaint;
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);
        button.setFocusPainted(true);
        button.setFont(ThemeConstants.buttonFont);
        button.setOpaque(false);
        button.setRequestFocusEnabled(false);
        button.setRolloverEnabled(false);
      }
    }
    
    // The empty border copies the chosen recipe's margins, so the button's insets always match its
    // layout recipe.
    button.setBorder(BorderFactory.createEmptyBorder(layout.margins.top, layout.margins.left, layout.margins.bottom, layout.margins.right));
    
    // The mask is a snapshot of the icon taken here and is only rebuilt when applyStates runs
    // again.
    if (states.contains(StyleClass.BUTTON_ICON_MASKED)) {
      if (button.getIcon() == null) {
        throw new IllegalArgumentException("An icon must be supplied for icon-masked butttons");
      }
      iconMask = createIconMask(button.getIcon());
    } else {
      iconMask = null;
    }
    
   
    // set secondary icon
    if (states.contains(StyleClass.POPDOWN)) {
      button.putClientProperty("de.lanteno.ui.secondaryIcon", popdownIcon);
    }
    else if (states.contains(StyleClass.POPUP)) {
      button.putClientProperty("de.lanteno.ui.secondaryIcon", popupIcon);
    }
    else if (states.contains(StyleClass.NEXT)){
      // NEXT uses a REGULAR icon for SIZE_LARGE and X_SMALL otherwise, and the emphasized color
      // only for emphasized CI buttons.
      button.putClientProperty("de.lanteno.ui.secondaryIcon", 
          SwingResources.getIcon(IconType.ANGLE_RIGHT.code(), 
              states.contains(StyleClass.SIZE_LARGE) ? IconSize.REGULAR : IconSize.X_SMALL, 
              (states.contains(StyleClass.CI_BUTTON) && states.contains(StyleClass.EMPHASIZED)) ? ThemeConstants.emphasizedIconForeground:ThemeConstants.LIGHT_GRAY)
              );
    }
    else {
      button.putClientProperty("de.lanteno.ui.secondaryIcon", null);
    }
    
    // Cleared once more because swapping the recipe or descriptor fires no property event of its
    // own; a repaint is only requested while the button is displayable.
    clearLayout();
    if (button.isDisplayable()) {
      button.repaint();
    }
  }
  
  /**
   * Builds the layout only when the cache is empty; a build while the button is 0x0 sets
   * pendingSizeCheck so paint can check it again.
   */
  protected LayoutResult computeLayout() {
    if (cachedLayout == null) {
      if (button.getWidth() == 0 && button.getHeight() == 0) {
        pendingSizeCheck = true;
      }
      cachedLayout = layoutFactory.create(button, layout);
    }
    return cachedLayout;
  }
  
  @Override
  public void paint(final Graphics g, final JComponent c) {
    // Example: getPreferredSize runs before layout, so a layout is built at 0x0 and the flag is
    // set; the first paint at 120x30 clears the flag and drops the cache if
    // cachedLayout.matches(button) is false, so computeLayout rebuilds it for the real size.
    if (pendingSizeCheck && (button.getWidth() != 0 || button.getHeight() != 0)) {
      pendingSizeCheck = false;
      if (cachedLayout != null && !cachedLayout.matches(button)) {
        clearLayout();
      }
    }
    computeLayout();
    painter.paint(g, button, cachedLayout, paintDescriptor);
  }

  @Override
  public Dimension getPreferredSize(final JComponent c) {
    computeLayout();
    // Returns the cached Dimension object itself, not a copy.
    return cachedLayout.preferredSize;
  }

	/**
	 * Paints the icon at the origin of a transparent ARGB image of the icon's size, so untouched
	 * pixels keep alpha 0.
	 */
	private BufferedImage createIconMask(final Icon icon) {
		final BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics g = img.getGraphics();
    icon.paintIcon(button, g, 0, 0);
    g.dispose();
    return img;
	}

	/**
	 * The bounds test comes first and && short-circuits, so the raster is only sampled for points
	 * inside the layout bounds, translated to the bounds origin.
	 */
	private boolean hitsIconMask(final int px, final int py) {
	  computeLayout();
    return cachedLayout.bounds.contains(px, py) &&
           iconMask.getRaster().getSample(px - cachedLayout.bounds.x, py - cachedLayout.bounds.y, ALPHA_CHANNEL) > 0;
	}
	
  @Override
  public boolean contains(final JComponent c, final int px, final int py) {
    // the hit test is shifted one pixel up
    if (iconMask != null) {
      // Example: a press at (10, 11) is tested as (10, 10).
      return hitsIconMask(px, py - 1);
    }
    return computeLayout().outline.contains(px, py - 1);
  }
  
  
  private class InvalidationListener implements PropertyChangeListener, ComponentListener {
    InvalidationListener() {}

    @Override public void propertyChange(final PropertyChangeEvent e) {
      // Pressed, model, enabled and button-type changes only alter appearance, so clearing the
      // cache and repainting is enough.
      if ("pressed".equals(e.getPropertyName()) || AbstractButton.MODEL_CHANGED_PROPERTY.equals(e.getPropertyName()) || "enabled".equals(e.getPropertyName()) || "JButton.buttonType".equals(e.getPropertyName())) {
        clearLayout();
        button.repaint();
      } else if (AbstractButton.MARGIN_CHANGED_PROPERTY.equals(e.getPropertyName()) || 
                 AbstractButton.HORIZONTAL_ALIGNMENT_CHANGED_PROPERTY.equals(e.getPropertyName()) || 
                 AbstractButton.HORIZONTAL_TEXT_POSITION_CHANGED_PROPERTY.equals(e.getPropertyName()) || 
                 AbstractButton.VERTICAL_ALIGNMENT_CHANGED_PROPERTY.equals(e.getPropertyName()) ||
                 "de.lanteno.ui.secondaryIcon".equals(e.getPropertyName()) ||
                 AbstractButton.TEXT_CHANGED_PROPERTY.equals(e.getPropertyName()) ||
                 AbstractButton.ICON_CHANGED_PROPERTY.equals(e.getPropertyName()) ||
                 "font".equals(e.getPropertyName()) ||
                 AbstractButton.VERTICAL_TEXT_POSITION_CHANGED_PROPERTY.equals(e.getPropertyName())) {
        // Text, icon, font, alignment, margin and secondary-icon changes can alter the preferred
        // size, so the parent layout is revalidated as well.
        clearLayout();
        button.invalidate();
        button.revalidate();
        button.repaint();
      }
    }

    @Override public void componentHidden(final ComponentEvent e) {}

    @Override public void componentMoved(final ComponentEvent e) {}

    /**
     * A resize only drops the cache; the next paint or size query rebuilds the layout for the new
     * size.
     */
    @Override public void componentResized(final ComponentEvent e) {
      clearLayout();
      logger.trace("Button resized");
    }

    @Override public void componentShown(final ComponentEvent e) {
      logger.trace("Button shown");
    }
  }

}
