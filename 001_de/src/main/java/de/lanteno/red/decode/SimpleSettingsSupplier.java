/*
 * Lazily builds one ImageProcessingSettings filled with the clip's defaults and returns that same
 * instance on every call until dispose releases it.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.red.Clip;
import de.lanteno.red.ImageProcessingSettings;

import java.util.function.Supplier;

/**
 * Supplies image processing settings for usage with a RED decoder. Settings are created once and then reused.  
 */
class SimpleSettingsSupplier implements Disposable, Supplier
{
	private final Clip clip;
	private ImageProcessingSettings settings;

	SimpleSettingsSupplier(Clip clip)
	{
		Preconditions.checkNotNull(clip);
		this.clip = clip;
	}

	public ImageProcessingSettings getSettings()
	{
		// Created on first request only, so later changes to the clip are not picked up.
		if (settings == null)
		{
			settings = ImageProcessingSettings.newImageProcessingSettings();
			clip.fillDefaultImageProcessingSettings(settings);
		}
		
		return settings;
	}
	
	@Override
	public void dispose()
	{
		ImageProcessingSettings.safeReleaseImageProcessingSetttings(settings);
	}

	/**
	 * Raw Supplier, so get returns Object; CpuVideoDecoder stores it in a typed supplier field.
	 */
	@Override
	public Object get()
	{
		return getSettings();
	}
}
