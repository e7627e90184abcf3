/*
 * Declares how images and icons are loaded by resource name, either as plain images or icons,
 * optionally sized to a Dimension, recoloured with an override Color, or drawn with a coloured
 * text badge.
 */
package de.lanteno.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons and images.
 */
public interface IconProvider {
    Image loadImage(String resource);
    ImageIcon loadImageIcon(String resource);
    ImageIcon loadIconResource(String resource);
    ImageIcon loadImageIcon(String resource, boolean b);
    Image loadImage(String resource, Dimension dim, Color colorOverride);
    Icon loadIcon(String resource, Dimension dim, Color colorOverride);
    Icon loadIconWithBadge(String resource, Dimension dim, Color badgeColor, String text, Color textColor);
}
