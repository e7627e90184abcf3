/*
 * Paints the section border for a NavigatorCategoryPanel. While the panel's highlighted flag is
 * set, it draws nested highlight rectangles inside the bounds, and it always draws the inherited
 * rounded border on top. The flag is read on every paint, so the panel has to repaint after
 * changing it.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.borders.RoundedBorder;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

class CategoryBorder extends RoundedBorder {
  
  private final boolean rounded;
  private final int thickness;
  private final Color[] colors;
  final NavigatorCategoryPanel panel;
  
  public CategoryBorder(NavigatorCategoryPanel panel) {
    super(5, 1, true, true);
    this.panel = panel;
    this.rounded = false;
    this.thickness = 3;
    // One colour per ring, each built from the look-and-feel highlight RGB and that colour's
    // alpha.
    this.colors = new Color[thickness];
    int startOpacity = DarkLookAndFeel.HIGHLIGHT_COLOR.getAlpha();
    for (int i = 0; i < colors.length; i++) {
      colors[i] = new Color(DarkLookAndFeel.HIGHLIGHT_COLOR.getRed(), 
                            DarkLookAndFeel.HIGHLIGHT_COLOR.getGreen(), 
                            DarkLookAndFeel.HIGHLIGHT_COLOR.getBlue(), 
                            startOpacity );
    }
  }
  
  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    if (panel.highlighted) {
      Color orgColor = g.getColor();
      for (int i = 0; i < thickness; i++) {
        g.setColor(colors[i]);
        if (! rounded) {
          // Ring i is inset by i pixels on every side. With width 100 and height 40, ring 0 is
          // drawRect(x, y+1, 99, 37) and ring 2 is drawRect(x+2, y+3, 95, 33).
          g.drawRect(x + i, y + i + 1 , width - i - i - 1, height - i - i - 3);
        } else {
          g.drawRoundRect(x + i , y + i, width - i - i - 1, height - i - i - 1, thickness, thickness);
        }
      }
      // Restoring the caller's colour keeps the inherited border and later painting from picking
      // up the highlight colour.
      g.setColor(orgColor);
    }
    super.paintBorder(c, g, x, y, width, height);
  }
  
}
