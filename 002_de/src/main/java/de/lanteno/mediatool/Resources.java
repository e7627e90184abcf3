/*
 * Static access point to this package's localized text, images and streams, each looked up through
 * this class's class loader and package name. Text lookups, the bundle and openStream go to the
 * shared Messages instance; images go to the IconLoader.
 */
package de.lanteno.mediatool;

import de.lanteno.base.Messages;
import de.lanteno.swing.IconLoader;

import java.awt.Image;
import java.io.InputStream;
import java.util.ResourceBundle;

public class Resources {

	/**
	 * Both loaders are created when the class initializes, and every static method reads whichever
	 * instance these fields hold at call time.
	 */
	public static Messages textResources = new Messages(Resources.class.getClassLoader(), Resources.class.getPackage().getName());
	public static IconLoader imageResources = new IconLoader(Resources.class.getClassLoader(), Resources.class.getPackage().getName());

	/*
	 * Not instantiable, only static access
	 */
	private  Resources() {

	}

	public static String getString(final String key) {
		return textResources.resolve(key);
	}

	public static String getFormattedString(final String key, final Object... args) {
		return textResources.format(key, args);
	}

	public static Image getImage(final String key) {
		return imageResources.loadImage(key);
	}

	public static InputStream openStream(final String file) {
		return textResources.getSoundStream(file);
	}

	public static ResourceBundle getBundle() {
		return textResources.getBundle();
	}
}
