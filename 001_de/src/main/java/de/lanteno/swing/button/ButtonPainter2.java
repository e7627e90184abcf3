/*
 * Paints a button from a precomputed ButtonLayout and the appearance that the style map resolves
 * for it, back to front: shadow and background, then border, focus ring, primary icon, text and
 * secondary icon. Each part is drawn only when the layout has its shape or flag and, for most
 * parts, the style defines a fill. Before each fill or draw, paintWithFill prepares the paint for
 * that part's bounds.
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
import javax.swing.plaf.basic.BasicGraphicsUtils;

import sun.swing.SwingUtilities2;

public class ButtonPainter2 extends AbstractButtonPainter implements ButtonPainter {
    
    @Override
    public void paint(final Graphics g, final AbstractButton button, final ButtonLayout layout, final ButtonStyleMap styleMap) {
        final ButtonAppearance style = styleMap.resolveStyle(button);

        final Graphics2D g2 = new OptimizedGraphics2D((Graphics2D)g);
        // Antialiasing is set once on the wrapper and applies to every fill and draw below.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // paint shadow, background and border START
        if (button.isContentAreaFilled()) {
            if (layout.shadowShape != null && style.shadowFill != null) {
                paintWithFill(g2, style.shadowFill, layout.shadowBounds);
                g2.fill(layout.shadowShape);
            }
            if (layout.backgroundShape != null && style.backgroundFill != null) {
                // A background colour set on the button replaces the style fill, but only when the
                // style defines a backgroundFill at all.
                if (button.isBackgroundSet()) {
                    g2.setPaint(button.getBackground());
                }
                else {
                    paintWithFill(g2, style.backgroundFill, layout.backgroundBounds);
                }
                g2.fill(layout.backgroundShape);
            }
        }
        if (button.isBorderPainted() && layout.borderShape != null && style.borderFill != null) {
            paintWithFill(g2, style.borderFill, layout.borderBounds);
            g2.fill(layout.borderShape);
        }
        // paint shadow, background and border END
        
        // paint focus START
        if (button.isFocusPainted() && layout.focusShape != null && button.isFocusOwner()) {
            paintWithFill(g2, style.focusFill, layout.focusBounds);
            g2.fill(layout.focusShape);
        }
        // paint focus END

        // paint icon START
        if (layout.hasIcon && style.iconFill != null) {
            paintWithFill(g2, style.iconFill, layout.iconBounds);
            final Icon ic;
            // The selected icon replaces the primary icon when the button is selected and has one;
            // its placement still follows the bounds measured from the primary icon.
            if (button.isSelected() && button.getSelectedIcon() != null) {
                ic = button.getSelectedIcon();
            }
            else {
                ic = button.getIcon();
            }
            ic.paintIcon(button, g2, layout.iconBounds.x, layout.iconBounds.y);
        }
        // paint icon END
        
        // paint text START
        if (layout.hasText && style.textFill != null) {
            // An explicit foreground colour replaces the style text fill.
            if (button.isForegroundSet()) {
                g2.setPaint(button.getForeground());
            }
            else {
                paintWithFill(g2, style.textFill, layout.textBounds);
            }
            final Font f = button.getFont();
            final FontMetrics fm = button.getFontMetrics(f);
            final int mnemonicIndex = button.getDisplayedMnemonicIndex();
            String text = button.getText();
            // When the layout's resize step left a text box narrower than the measured text, the
            // text is shortened with clipString to fit the box width.
            if (layout.textBoxBounds.width < layout.textBounds.width) {
                text = SwingUtilities2.clipString(button, fm, text, layout.textBoxBounds.width);
            }
            g2.setFont(f);
            // Text is drawn at its baseline, one ascent below the top of textBounds, with the
            // mnemonic character underlined.
            BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, mnemonicIndex, layout.textBounds.x, layout.textBounds.y + fm.getAscent());
        }
        // paint text END
        
        // paint secondary icon START
        if (layout.hasSecondaryIcon) {
            paintWithFill(g2, style.iconFill, layout.secondaryIconBounds);
            // The secondary icon is read again from the same client property the layout used to
            // size it.
            final Icon ic = (Icon)button.getClientProperty("de.lanteno.ui.secondaryIcon");
            ic.paintIcon(button, g2, layout.secondaryIconBounds.x, layout.secondaryIconBounds.y);
        }
        // paint secondary icon END

        resetAlpha();
    }
        
}
