/*
 * Static facade that forwards all resource lookups to one eagerly created instance, using the
 * message, text, image, bundle and sound accessors it inherits. Callers never construct it; each
 * static method calls one instance getter and returns that result.
 */
package de.lanteno.mediatool;

import de.lanteno.base.AppResources;
import de.lanteno.base.LocalizedResources;
import de.lanteno.swing.Size;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class is used for all resource access in this project.
 */
public class Resources extends AppResources
{
	/**
	 * Created when the class loads, so the static methods need no null check.
	 */
	private static Resources instance = new Resources();

	private Resources()
	{
		// assures singleton pattern
	}

	// messages =====================================================================

	@Nullable
	public static String findString(@Nonnull String id)
	{
		// Nullable variant of getString, as marked by its annotations.
		return instance.getMessages().findString(id);
	}

	@Nonnull
	public static String getString(@Nonnull String id)
	{
		return instance.getMessages().getString(id);
	}

	public static boolean getOptionalBoolean(@Nonnull String id)
	{
		// Returns false when the id is absent, whereas getBoolean requires the value.
		return instance.getMessages().getValue(id, Boolean.TYPE, false);
	}
	
	public static boolean getBoolean(@Nonnull String id)
	{
		// Required lookup, unlike getOptionalBoolean, which falls back to false.
		return instance.getMessages().getRequiredValue(id, Boolean.TYPE);
	}

	public static int getInt(@Nonnull String id)
	{
		return instance.getMessages().getRequiredValue(id, Integer.TYPE);
	}

	// Texts ===============================================================================
	
	public static String getText(String key)
	{
		return instance.getTexts().resolve(key);
	}
	
	public static String formatText(String key, Object... args)
	{
		// The args fill the format slots of the text found under the key.
		return instance.getTexts().format(key, args);
	}
	
	public static Image loadScaledImage(String imageName, Dimension size, Color color) 
	{
		return instance.getImages().loadImage(imageName, size, color);
	}
	
	public static Icon loadColoredIcon(String imageName, Size size, Color color) 
	{
		// The Size is converted to a Dimension before loading, so callers pass a named size.
		return instance.getImages().loadIcon(imageName, size.toDimension(), color);
	}
	
	// Images ===============================================================================

	public static Image loadImage(String imageKey)
	{
		return instance.getImages().loadImage(imageKey);
	}

	public static ImageIcon loadImageIcon(String imageKey)
	{
		return instance.getImages().loadImageIcon(imageKey);
	}
	
	public static ImageIcon loadDefaultImageIcon(String imageKey)
	{
		return instance.getImages().loadIconResource(imageKey);
	}
	
	public static ImageIcon loadImageIcon(String imageKey, boolean disabled)
	{
		// The flag selects the disabled form of the icon.
		return instance.getImages().loadImageIcon(imageKey, disabled);
	}
	
	// Bundles  ===============================================================================
		
	public static InputStream openResourceStream(String filename)
	{
		return instance.getBundles().openStream(filename);
	}
	
	// Sounds  ===============================================================================
	
	public static InputStream openDataStream(String folder)
	{
		// The stream comes from the sound resources, although the parameter is named folder.
		return instance.getSounds().openStream2(folder);
	}
	
	public static LocalizedResources getFactory()
	{
		// Exposes the text resources directly for callers that need the object itself.
		return instance.getTexts();
	}
}
