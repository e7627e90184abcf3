/*
 * Draws a selection-coloured frame, three pixels deep, inside a CategoryPanel's border area
 * whenever the panel's highlighted flag is set. The inherited drop-shadow border is always painted
 * on top.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.browse.DropShadowBorder;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

class CategoryBorder extends DropShadowBorder
{
   private final boolean rounded;
   private final int borderWidth;
   private final Color[] borderColors;

   final CategoryPanel panel;

   public CategoryBorder(CategoryPanel panel)
   {
      super(5, 1, true, true);

      this.panel = panel;

      rounded = false;
      borderWidth = 3;

      borderColors = new Color[borderWidth];

      int alpha = DarkLookAndFeel.selectionAwtColor.getAlpha();

      // Every ring gets the same selection colour and alpha, so the frame looks solid.
      for (int i = 0; i < borderColors.length; i++)
      {
         borderColors[i] = new Color(DarkLookAndFeel.selectionAwtColor.getRed(), DarkLookAndFeel.selectionAwtColor.getGreen(), DarkLookAndFeel.selectionAwtColor.getBlue(), alpha);
      }

   }

   @Override
   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
   {
      if (panel.highlighted)
      {
         Color oldColor = g.getColor();
         for (int i = 0; i < borderWidth; i++)
         {
            g.setColor(borderColors[i]);
            if (!rounded)
            {
               // Each ring is inset by i on every side. With i = 0 this draws (x, y+1, width-1,
               // height-3); with i = 2 it draws (x+2, y+3, width-5, height-7).
               g.drawRect(x + i, y + i + 1, width - i - i - 1, height - i - i - 3);
            }
            else
            {
               g.drawRoundRect(x + i, y + i, width - i - i - 1, height - i - i - 1, borderWidth, borderWidth);
            }
         }
         g.setColor(oldColor);
      }
      super.paintBorder(c, g, x, y, width, height);
   }
}
