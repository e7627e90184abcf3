/*
 * Paints a text field's focus border, choosing what to draw from the component's style classes.
 * Inside a button bar it draws only black separator lines. Otherwise it hands off to
 * TextFieldBorderPainter with the theme's translucent blue and a scaled width of 1. The caller's
 * colour is saved first and restored at the end.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.Painter;

public class FocusedTextFieldBorderPainter implements Painter
{
    public void paintBorder(Graphics2D g, JComponent c, int w, int h)
    {
        Color c2 = g.getColor();
        g.setColor(Color.BLACK);

        Set<StyleClass> styleClasses = StyleClassUtils.getStyleClasses(c);
        if (styleClasses.contains(StyleClass.BUTTON_BAR))
        {
            if (!styleClasses.contains(StyleClass.LAST))
            {
                g.drawLine(ScaleUtils.scale(2), 0, ScaleUtils.scale(2), h);
            }
            if (!styleClasses.contains(StyleClass.FIRST))
            {
                g.drawLine(w - 1, 0, w - 1, h);
            }
        }
        else
        {
            g.setColor(Theme.BLUE_ALPHA);
            TextFieldBorderPainter.paintBorder(g, w, h, ScaleUtils.scale(1));
        }

        g.setColor(c2);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        // The painted object must be a JComponent; anything else fails the cast.
        paintBorder(g, (JComponent) object, width, height);
    }
}
