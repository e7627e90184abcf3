/*
 * Paints a button in fixed layers from back to front: outline, background, border, focus
 * indicator, clipped text, the normal or selected icon, an optional secondary icon, and finally
 * the afterPaint hook. Shapes and bounds come from the precomputed ButtonGeometry, and each
 * layer's paint comes from the ButtonState the PaintRecipe picks for this button. A button flag
 * that is off, or a null shape, skips its layer, as does a null state paint for every layer except
 * focus and the secondary icon. Later layers draw over earlier ones, so this order matters.
 */
package de.lanteno.swing.button;

import com.bric.graphics.OptimizedGraphics2D;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import sun.swing.SwingUtilities2;

public class ButtonPainter2 extends ButtonPainterBase implements ButtonPainter {

    @Override
    public void paint(Graphics g, AbstractButton b, ButtonGeometry geo, PaintRecipe pf) {
        // Each later null check refers to one paint field of this state.
        ButtonState bs = pf.stateFor(b);

        //
        // painting
        //

        Graphics2D g2 = new OptimizedGraphics2D((Graphics2D)g);
        // Antialiasing smooths the curved edges of the filled shapes.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 1.) content area (and its border)
        if (b.isContentAreaFilled()) {

            if (geo.outlineShape != null && bs.outline != null) {
                applyPaint(g2, bs.outline, geo.outlineBounds); // simple outline
                g2.fill(geo.outlineShape);
            }

            if (geo.backgroundShape != null && bs.background != null) {
                // A background set explicitly on the button overrides the recipe's paint;
                // foreground text below follows the same rule.
                if (b.isBackgroundSet()) {
                    g2.setPaint(b.getBackground());
                } else {
                    applyPaint(g2, bs.background, geo.backgroundBounds);
                }
                g2.fill(geo.backgroundShape);
            }
        }

        // 2.) border
        if (b.isBorderPainted()) {
            if (geo.borderShape != null) {
                if (bs.border != null) {
                    applyPaint(g2, bs.border, geo.borderBounds);
                    g2.fill(geo.borderShape);
                }
            }
        }

        // 3.) focus indicator
        if (b.isFocusPainted() && geo.focusShape != null && b.isFocusOwner()) {
            applyPaint(g2, bs.focus, geo.focusBounds); // simple outline
            g2.fill(geo.focusShape);
        }

        // 4.) text
        if (geo.textVisible && bs.text != null) {
            if (b.isForegroundSet()) {
                g2.setPaint(b.getForeground());
            } else {
                applyPaint(g2, bs.text, geo.textBounds);
            }
            Font f = b.getFont();
            FontMetrics fm = b.getFontMetrics(f);
            int mnemonicIndex = b.getDisplayedMnemonicIndex();
            String text = b.getText();

            // clip text. this isn't done by "drawStringUnderlineCharAt"
            if (geo.availableTextBounds.width < geo.textBounds.width) {
                text = SwingUtilities2.clipString(b, fm, text, geo.availableTextBounds.width);
            }

            g2.setFont(f);
            // drawStringUnderlineCharAt expects the baseline, so the font ascent is added to the
            // top of the text box; a top of 4 and an ascent of 12 give a baseline of 16.
            int baseline = geo.textBounds.y + fm.getAscent();
            SwingUtilities2.drawStringUnderlineCharAt(b, g2, text, mnemonicIndex, geo.textBounds.x, baseline);
        }

        // 5.) icon(s)
        if (geo.iconVisible) {
            if (bs.icon != null) {

                applyPaint(g2, bs.icon, geo.iconBounds);
                Icon icon;
                // A selected button without a selected icon falls back to its regular icon.
                if (!b.isSelected()) {
                    icon = b.getIcon();
                } else {
                    icon = b.getSelectedIcon() != null ? b.getSelectedIcon() : b.getIcon();
                }

                icon.paintIcon(b, g2, geo.iconBounds.x, geo.iconBounds.y);
            }
        }

        if (geo.secondaryIconVisible) {
            applyPaint(g2, bs.icon, geo.secondaryIconBounds);
            // The secondary icon is read from this client property whenever the geometry marks it
            // visible, and it gets the icon layer's paint.
            Icon secondaryIcon = (Icon) b.getClientProperty("de.lanteno.ui.secondaryIcon");
            secondaryIcon.paintIcon(b, g2, geo.secondaryIconBounds.x, geo.secondaryIconBounds.y);
        }

        afterPaint();

    }

}
