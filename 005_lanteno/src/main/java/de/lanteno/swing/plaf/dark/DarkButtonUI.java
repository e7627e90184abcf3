/*
 * Swing button delegate that turns a button's style classes into a layout recipe, a painting style
 * map, button flags and client properties. updateFromStates runs on each style-class change, sets
 * the border from the recipe's margin insets and then drops the cached geometry. getGeometry
 * rebuilds that geometry lazily from the current recipe, and paint, getPreferredSize and hit
 * testing all read it. InvalidationListener, attached in installUI, clears the cache when the
 * size, text, icon or font changes. geometryPending covers geometry that was computed before the
 * button had a real size.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonLayout;
import de.lanteno.swing.button.ButtonLayout2;
import de.lanteno.swing.button.ButtonLayoutFactory;
import de.lanteno.swing.button.ButtonMetrics;
import de.lanteno.swing.button.ButtonPainter;
import de.lanteno.swing.button.ButtonPainter2;
import de.lanteno.swing.button.ButtonState;
import de.lanteno.swing.button.ButtonStyleMap;
import de.lanteno.swing.button.Position;
import de.lanteno.swing.plaf.dark.button.ButtonLayoutRecipes;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.swingx.prompt.BuddyButton;

public class DarkButtonUI extends BasicButtonUI {
    
    public static final int NO_INDEX = -1;

    /**
     * Layout constants
     */
    public static final ButtonMetrics PLAIN_LAYOUT = ButtonLayoutRecipes.standardRecipe();
    /**
     * Each recipe supplies the marginInsets that become the button's empty border, and is handed
     * to the layout factory whenever geometry is rebuilt.
     */
    public static final ButtonMetrics CI_LAYOUT = ButtonLayoutRecipes.insetRecipe();
    public static final ButtonMetrics LARGE_CI_LAYOUT = ButtonLayoutRecipes.squareRecipe();
    public static final ButtonMetrics NAKED_LAYOUT = ButtonLayoutRecipes.toolbarRecipe();
    public static final ButtonMetrics NAKED_NO_INSETS_LAYOUT = ButtonLayoutRecipes.flatRecipe();
    public static final ButtonMetrics BAR_LAYOUT = ButtonLayoutRecipes.segmentRecipe(true);
    public static final ButtonMetrics BAR_LAST_LAYOUT = ButtonLayoutRecipes.segmentRecipe(true);
    public static final ButtonMetrics TABLE_HEADER_LAYOUT = ButtonLayoutRecipes.tabRecipe();

    private static final Icon POPDOWN_ICON = SwingResources.getIcon(IconName.ANGLE_DOWN.onHoverStart(), Size.REGULAR, Theme.SURFACE_COLOR);
    private static final Icon POPUP_ICON = SwingResources.getIcon(IconName.ANGLE_UO_DOWN.onHoverStart(), Size.REGULAR, Theme.SURFACE_COLOR);

    private static final int ICON_GAP = 3;

    /**
     * Painting constants
     */
    private static final ButtonStyleMap PLAIN_PAINT = ButtonPaintDescriptors.normalPainters();
    private static final ButtonStyleMap BAR_PAINT = ButtonPaintDescriptors.flatPainters();
    private static final ButtonStyleMap CI_PAINT = ButtonPaintDescriptors.pressedPainters();
    private static final ButtonStyleMap CI_PLAIN_PAINT = ButtonPaintDescriptors.flatPainters();
    private static final ButtonStyleMap NAKED_PAINT = ButtonPaintDescriptors.rolloverPainters(false);
    private static final ButtonStyleMap NAKED_EMPHASIZED_PAINT = ButtonPaintDescriptors.rolloverPainters(true);
    
    /**
     * One object serves as both the property listener and the component listener; it is added in
     * installUI and removed in uninstallUI.
     */
    private final InvalidationListener invalidationListener = new InvalidationListener(this);

    /**
     * Returns null rather than throwing when the button uses another delegate, including the plain
     * BasicButtonUI that createUI gives to BuddyButton.
     */
    public static DarkButtonUI forButton(AbstractButton button) {
        ButtonUI buttonUI = button.getUI();
        if (buttonUI instanceof DarkButtonUI) {
            return (DarkButtonUI)buttonUI;
        } else {
            return null;
        }
    }

    /**
     * BuddyButton instances get the stock BasicButtonUI, so none of the style-class handling here
     * applies to them.
     */
    public static ComponentUI createUI(JComponent c) {
        if (c instanceof BuddyButton) {
            return new BasicButtonUI();
        } else {
            return new DarkButtonUI();
        }
    }

    /**
     * Unlike forButton, this throws NullPointerException whenever the delegate is not a
     * DarkButtonUI; otherwise it returns the cached geometry, building it if needed.
     */
    public static ButtonLayout geometryOf(AbstractButton button) {
        ButtonUI buttonUI = button.getUI();
        if (buttonUI instanceof DarkButtonUI) {
            return ((DarkButtonUI)buttonUI).getGeometry();
        } else {
            throw new NullPointerException("installUI was not called");
        }
    }
    
    AbstractButton button;

    /**
     * Cached factory result, where null means it must be rebuilt. It is package-visible so
     * InvalidationListener can compare it with the button size.
     */
    ButtonLayout geometry = null;

    /**
     * True while the geometry may have been built before the button had a size; paint uses it to
     * check once that the cached geometry fits the real size.
     */
    private boolean geometryPending = true;

    private BufferedImage iconMask;

    /**
     * Start with the plain recipe and style map until the first style-class update replaces them.
     */
    private ButtonMetrics layout = PLAIN_LAYOUT;
    private ButtonStyleMap paintDescriptor = PLAIN_PAINT;

    private final ButtonPainter painter = new ButtonPainter2();
    private final ButtonLayoutFactory geometryFactory = new ButtonLayout2();

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        this.button = (AbstractButton)c;
        this.button.setVerticalTextPosition(SwingConstants.TOP);
        
        // Registers updateFromStates so each change to the button's style classes recomputes the
        // layout, paint and flags.
        StyleClassUtils.onStyleClassChange(c, this::updateFromStates);

        this.button.addPropertyChangeListener(invalidationListener);
        this.button.addComponentListener(invalidationListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Detaches both listener roles and drops the cached geometry.
        this.button.removePropertyChangeListener(invalidationListener);
        this.button.removeComponentListener(invalidationListener);

        resetGeometry();

        super.uninstallUI(c);
    }

    /**
     * Call to manually clear geometry.
     */
    final void resetGeometry() {
        geometry = null;
    }

    /**
     * Called whenever the style classes of the button change.
     */
    protected void updateFromStates(Set<StyleClass> styles) {
        // bar and segmented both derive a position, but only bar selects a bar layout below.
        // tableHeader is consulted only when neither CI_BUTTON nor NAKED is present.
        boolean bar = styles.contains(StyleClass.BUTTON_BAR);
        boolean segmented = styles.contains(StyleClass.BUTTON_SEGMENT);
        boolean tableHeader = styles.contains(StyleClass.TABLE_HEADER);
        boolean bar_last = false;
        // Update buttonpositioning
        if (bar || segmented) {
            Position buttonPos;
            // FIRST alone gives FIRST. LAST alone gives LAST and sets bar_last. FIRST with LAST,
            // or neither, gives MIDDLE. For example, {BUTTON_BAR, LAST} stores Position.LAST and
            // later chooses BAR_LAST_LAYOUT.
            if (styles.contains(StyleClass.FIRST)) {
                if (styles.contains(StyleClass.LAST)) {
                    buttonPos = Position.MIDDLE;
                } else {
                    buttonPos = Position.FIRST;
                }
            } else if (styles.contains(StyleClass.LAST)) {
                buttonPos = Position.LAST;
                bar_last = true;
            } else {
                buttonPos = Position.MIDDLE;
            }
            button.putClientProperty("de.lanteno.ui.buttonPosition", buttonPos);
        } else {
            button.putClientProperty("de.lanteno.ui.buttonPosition", null);
        }

        // For CI buttons, SIZE_LARGE decides the layout before NAKED matters: a large naked CI
        // button gets LARGE_CI_LAYOUT. NAKED then changes only the paint map and content-area
        // filling.
        if (styles.contains(StyleClass.CI_BUTTON)) {
            boolean large = styles.contains(StyleClass.SIZE_LARGE);
            boolean emph = styles.contains(StyleClass.EMPHASIZED);

            if (styles.contains(StyleClass.NAKED)) {
                this.layout = large ? LARGE_CI_LAYOUT : NAKED_LAYOUT;
                this.paintDescriptor = emph ? NAKED_EMPHASIZED_PAINT : NAKED_PAINT;

                this.button.setBorderPainted(false);
                this.button.setContentAreaFilled(false);
                this.button.setRolloverEnabled(true);
            } else {
                this.layout = large ? LARGE_CI_LAYOUT : CI_LAYOUT;
                this.paintDescriptor = emph ? CI_PAINT : CI_PLAIN_PAINT;

                this.button.setBorderPainted(false);
                this.button.setContentAreaFilled(true);
                this.button.setRolloverEnabled(true);
            }

            this.button.setFocusPainted(false);
            this.button.setOpaque(false);
            this.button.setRequestFocusEnabled(false);

            // The regular font is applied here only when none was set explicitly, whereas the
            // other two branches overwrite the font every time.
            if (!this.button.isFontSet()) {
                this.button.setFont(ThemeConstants.FONT_REGULAR);
            }
        } else if (styles.contains(StyleClass.NAKED)) {
            this.layout = styles.contains(StyleClass.BUTTON_NO_INSETS) ? NAKED_NO_INSETS_LAYOUT : NAKED_LAYOUT;
            this.paintDescriptor = styles.contains(StyleClass.EMPHASIZED) ? NAKED_EMPHASIZED_PAINT : NAKED_PAINT;

            this.button.setFont(ThemeConstants.FONT_REGULAR);
            this.button.setBorderPainted(false);
            this.button.setContentAreaFilled(false);
            this.button.setFocusPainted(true);
            this.button.setOpaque(false);
            this.button.setRequestFocusEnabled(false);
            this.button.setRolloverEnabled(true);
        } else {
            if (bar) {
                this.layout = bar_last ? BAR_LAST_LAYOUT : BAR_LAYOUT;
                this.paintDescriptor = BAR_PAINT;
            } else if (tableHeader) {
                this.layout = TABLE_HEADER_LAYOUT;
                this.paintDescriptor = BAR_PAINT;
            } else {
                this.layout = PLAIN_LAYOUT;
                this.paintDescriptor = PLAIN_PAINT;
            }

            // Rollover is enabled only when the chosen style map has an entry for
            // ButtonState.ROLLOVER.
            this.button.setRolloverEnabled(this.paintDescriptor.styles.get(ButtonState.ROLLOVER) != null);
            this.button.setBorderPainted(true);
            this.button.setContentAreaFilled(true);
            this.button.setFocusPainted(true);
            this.button.setFont(ThemeConstants.FONT_REGULAR);
            this.button.setOpaque(false);
            this.button.setRequestFocusEnabled(false);
        }

        // the border is taken from the insets of the layout
        this.button.setBorder(BorderFactory.createEmptyBorder(this.layout.marginInsets.top, this.layout.marginInsets.left,
                                                              this.layout.marginInsets.bottom, this.layout.marginInsets.right));

        // The mask is painted from the icon present at this call, and contains then follows that
        // icon's opaque pixels. A missing icon fails with IllegalArgumentException.
        if (styles.contains(StyleClass.BUTTON_ICON_MASKED)) {
            if (this.button.getIcon() == null) {
                throw new IllegalArgumentException("An icon must be supplied for icon-masked butttons");
            }
            this.iconMask = createIconMask(this.button.getIcon());
        } else {
            this.iconMask = null;
        }

        // Only one secondary icon is kept, in the order POPDOWN, then POPUP, then NEXT. The NEXT
        // arrow is built on each call: REGULAR size with SIZE_LARGE and X_SMALL otherwise, tinted
        // DARK_30_B only for emphasized CI buttons.
        if (styles.contains(StyleClass.POPDOWN)) {
            button.putClientProperty("de.lanteno.ui.secondaryIcon", POPDOWN_ICON);
        } else if (styles.contains(StyleClass.POPUP)) {
            button.putClientProperty("de.lanteno.ui.secondaryIcon", POPUP_ICON);
        } else if (styles.contains(StyleClass.NEXT)) {
            button.putClientProperty("de.lanteno.ui.secondaryIcon", SwingResources.getIcon(IconName.ANGLE_RIGHT.onHoverStart(),
                                                                                                styles.contains(StyleClass.SIZE_LARGE) ? Size.REGULAR : Size.X_SMALL,
                                                                                                styles.contains(StyleClass.CI_BUTTON) && styles.contains(StyleClass.EMPHASIZED) ? Theme.DARK_30_B : Theme.SURFACE_COLOR));
        } else {
            button.putClientProperty("de.lanteno.ui.secondaryIcon", null);
        }

        // The recipe may have changed, so the cached geometry is dropped and rebuilt on next use.
        // A repaint is requested only once the button is displayable.
        resetGeometry();

        if (button.isDisplayable()) {
            this.button.repaint();
        }
    }

    /**
     * Builds the geometry from the current recipe when none is cached. If the button is still 0 by
     * 0 at that moment, the result is flagged pending.
     */
    protected ButtonLayout getGeometry() {
        if (geometry == null) {
            if (button.getWidth() == 0 && button.getHeight() == 0) {
                geometryPending = true;
            }
            geometry = geometryFactory.createLayout(button, layout);
        }
        return geometry;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // On the first paint with a non-zero width or height, the flag is cleared and a geometry
        // that no longer matches the button size is discarded. For example, geometry built at 0x0
        // for a preferred-size query and then painted at 80x24 is rebuilt here.
        if (geometryPending) {
            if (button.getWidth() != 0 || button.getHeight() != 0 ) {
                geometryPending = false;

                if (geometry != null && !geometry.matchesButtonSize(button)) {
                    resetGeometry();
                }
            }
        }

        getGeometry();
        painter.paint(g, button, geometry, paintDescriptor);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // The preferred size often comes from geometry built while the button has no size yet,
        // which is what geometryPending later checks.
        getGeometry();
        return geometry.preferredSize;
    }

    private BufferedImage createIconMask(Icon icon) {
        // TYPE_INT_ARGB keeps the icon's alpha, which hitsIconMask reads as band 3.
        BufferedImage iconMask = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics g = iconMask.getGraphics();
        icon.paintIcon(button, g, 0, 0);
        g.dispose();

        return iconMask;
    }

    private boolean hitsIconMask(int x, int y) {
        getGeometry();

        // The point is tested against iconBounds first, then mapped into mask coordinates and
        // accepted only where alpha is above zero. For example, with iconBounds at (10, 4), the
        // point (15, 9) samples mask pixel (5, 5).
        return geometry.iconBounds.contains(x, y) && iconMask.getRaster().getSample(x - geometry.iconBounds.x, y - geometry.iconBounds.y, 3) > 0;
    }

    @Override
    public boolean contains(JComponent c, int x, int y) {
        // Both branches test the point at y - 1. With a mask, only opaque icon pixels count;
        // otherwise the geometry's outer bounds decide.
        if (iconMask != null) {
            return hitsIconMask(x, y - 1);
        } else {
            return getGeometry().outerBounds.contains(x, y - 1);
        }
    }

}
