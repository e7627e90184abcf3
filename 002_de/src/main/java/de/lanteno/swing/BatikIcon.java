/*
 * Swing icon built by transcoding a URL with Batik to an image, optionally with colored overlay
 * images painted on top. The result is wrapped in a LazyImage whose double-size variant comes from
 * a supplier. As a Batik UserAgentAdapter, it also reports the icon size as the viewport.
 */
package de.lanteno.swing;

import de.lanteno.swing.image.ImageTranscoder;
import de.lanteno.swing.image.LazyImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatikIcon extends UserAgentAdapter implements Icon {

  private static final Logger logger = LoggerFactory.getLogger(BatikIcon.class);

  protected Image image;

  protected final int width;

  protected final int height;

  public BatikIcon(String url) {
    this(url, 0, 0);
  }

  public BatikIcon(String url, int width, int height) {
    this(url, width, height, null);
  }

  public BatikIcon(String url, int width, int height, Color fillColor) {
    this(url, width, height, fillColor, new TextColor[0]);
  }

  /**
   * Each TextColor's text is used as a further transcoder input filled with its color; overlays
   * are drawn at the origin in array order, so later ones cover earlier ones.
   */
  public BatikIcon(String url, int width, int height, Color fillColor, TextColor... tcs) {
    final TranscoderInput input = new TranscoderInput(url);
    BufferedImage img = ImageTranscoder.transcode(input, width, height, fillColor);
    // The icon size comes from the rendered image, so it may differ from the width and height
    // passed in.
    this.width = img.getWidth(null);
    this.height = img.getHeight(null);
    if (tcs.length > 0) {
      final Graphics2D g = img.createGraphics();
      for (TextColor tc : tcs) {
        TranscoderInput text = new TranscoderInput(tc.text);
        // Here width and height are the constructor arguments, not the measured fields.
        BufferedImage textImage = ImageTranscoder.transcode(text, width, height, tc.color);
        g.drawImage(textImage, null, 0, 0);
      }
      g.dispose();
    }

    // the double-size variant is rendered only when first requested
    image = new LazyImage(img, () -> {
      // Doubles the measured fields: an icon measured at 16 by 16 yields a 32 by 32 image.
      BufferedImage doubleImg = ImageTranscoder.transcode(input, BatikIcon.this.width * 2, BatikIcon.this.height * 2, fillColor);
      if (tcs.length > 0) {
        final Graphics2D g = doubleImg.createGraphics();
        for (TextColor tc : tcs) {
          TranscoderInput text = new TranscoderInput(tc.text);
          // Doubles the constructor arguments, as the first overlay pass uses them.
          BufferedImage textImage = ImageTranscoder.transcode(text, width * 2, height * 2, tc.color);
          g.drawImage(textImage, null, 0, 0);
        }
        g.dispose();
      }
      return doubleImg;
    });
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    g.drawImage(image, x, y, null);
  }

  /**
   * Batik asks the user agent for its viewport and receives the measured icon size.
   */
  @Override
  public Dimension2D getViewportSize() {
    return new Dimension(width, height);
  }
}
