/*
 * Fills a text field's background. Inside a button bar it uses the button gradient in its normal
 * state plus a translucent white top line; otherwise it uses the component's own background
 * colour. The Graphics colour is saved and restored, and because setColor also replaces the paint,
 * the gradient does not remain set after the call.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TextFieldBackgroundPainter implements Painter
{
    public void paintBackground(Graphics2D g, JComponent c, int w, int h)
    {
        Color c2 = g.getColor();

        if (StyleClassUtils.getStyleClasses(c).contains(StyleClass.BUTTON_BAR))
        {
            ButtonPaintDescriptors.GradientState gs = ButtonPaintDescriptors.GradientState.NORMAL;
            // The gradient is computed over a rectangle w - 1 wide and h high, then filled over
            // the full w by h.
            g.setPaint(ButtonPaintDescriptors.verticalGradient(gs, new Rectangle(0, 0, w - 1, h)));
            g.fillRect(0, 0, w, h);

            g.setColor(Theme.WHITE_25);
            // A one-pixel highlight along the first row, from x 0 to w - 1.
            g.drawLine(0, 0, w - 1, 0);
        }
        else
        {
            // The field's own background colour is used, so it follows whatever the component has
            // set.
            g.setColor(c.getBackground());
            g.fillRect(0, 0, w, h);
        }

        g.setColor(c2);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        // The painted object must be a JComponent, or the cast fails.
        paintBackground(g, (JComponent) object, width, height);
    }
}
