/*
 * Gradient painter fixed between two dark grays that can also draw a one-pixel highlight line
 * along the top edge; paint simply delegates to paintGradient.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.painter.GradientPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

public class DarkGradientPainter extends GradientPainter {
  private boolean topLine;

  public DarkGradientPainter() {
    this(false);
  }
  public DarkGradientPainter(boolean pTopLine) {
    super(new Color(79, 79, 79), new Color(60, 60, 60));
    topLine = pTopLine;
  }

  @Override public void paintGradient(final Graphics2D g, final Component c, final int width, final int height) {
    super.paintGradient(g, c, width, height);
    // The highlight color is set even when no line is drawn, so callers find it as the current
    // color afterwards.
    g.setColor(ThemeConstants.HIGHLIGHT_SOFT);
    if (topLine) {
      g.drawLine(0, 0, width - 1, 0);
    }

  }
  
  @Override
  public void paint(Graphics2D g2, Component component, int width, int height) {
    paintGradient(g2, component, width, height); 
  }
}
