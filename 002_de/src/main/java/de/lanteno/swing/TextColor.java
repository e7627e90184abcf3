/*
 * Holds an overlay's transcoder input and fill color for BatikIcon.
 */
package de.lanteno.swing;

import java.awt.Color;

public class TextColor {
  final String text;

  final Color color;

  public TextColor(String text, Color color) {
    this.text = text;
    this.color = color;
  }
}
