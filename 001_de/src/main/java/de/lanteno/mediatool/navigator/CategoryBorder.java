/*
 * Draws a highlight frame for a category panel's body, then lets the inherited edge shadow paint.
 * The frame appears only while the owning CategoryPanel's highlighted flag is set, as nested
 * one-pixel rectangles in the translucent selection color.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

class CategoryBorder extends EdgeShadowBorder
{
    private final boolean filled;
    private final int borderWidth;
    private final Color[] colors;

    final CategoryPanel owner;

    public CategoryBorder(CategoryPanel panel)
    {
        super(1 + 1 + 3, 1, true, true);
        owner = panel;
        filled = false;
        borderWidth = 3;
        this.colors = new Color[borderWidth];

        final int opa = DarkLookAndFeel.translucentSelectionColor.getAlpha();

        for(int i = 0; i < colors.length; i++)
        {
            colors[i] = new Color(DarkLookAndFeel.translucentSelectionColor.getRed(), DarkLookAndFeel.translucentSelectionColor.getGreen(), DarkLookAndFeel.translucentSelectionColor.getBlue(), opa);
        }
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        if(owner.highlighted)
        {
            Color old = g.getColor();

            for(int i = 0; i < borderWidth; i++)
            {
                g.setColor(colors[i]);
                // Ring i is inset by i on every side, and the -1 keeps drawRect's extra pixel
                // inside the area; for example width 100 and i 2 gives x+2 and a drawn width of
                // 95. In the unfilled mode each ring also starts one pixel lower and is two pixels
                // shorter.
                if(!filled) g.drawRect(x + i, y + i + 1, width - i - i - 1, height - i - i - 3);
                else g.drawRoundRect(x + i, y + i, width - i - i - 1, height - i - i - 1, borderWidth, borderWidth);
            }

            g.setColor(old);
        }

        super.paintBorder(c, g, x, y, width, height);
    }
}
