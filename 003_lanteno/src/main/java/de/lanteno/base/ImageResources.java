/*
 * Contract for loading images and icons by path or name, including variants scaled to a size over
 * a background color and a variant that also draws a label in a foreground color.
 */
package de.lanteno.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Image resource helper. The default implementation is loaded from the swing module.
 */
public interface ImageResources {
    public Image getImage(String path);
	public ImageIcon getIcon(String path);
	public ImageIcon getImageIcon(String name);
	public ImageIcon getImageIcon(String name, boolean keepRatio);
	public Image getScaledImage(String name, Dimension size, Color background);
	public Icon getScaledIcon(String name, Dimension size, Color background);
	public Icon getColoredIcon(String name, Dimension size, Color background, String label, Color foreground);
}
