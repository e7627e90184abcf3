package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.red.Clip;
import de.lanteno.red.ImageProcessingSettings;

import java.util.function.Supplier;

/**
 * Supplies image processing settings for usage with a RED decoder. Settings are re-created if the associated clip was modified.  
 */
class FrameAwareSettingsSupplier implements Disposable, Supplier
{
	private Clip clip;
	/**
	 * Clip modified time at which the cached settings were built; starts at 0.
	 */
	private long lastFrame;
	private volatile ImageProcessingSettings settings;

	FrameAwareSettingsSupplier(Clip clip)
	{
		Preconditions.checkNotNull(clip);
		this.clip = clip;
	}
	
	/*
	 * We cache ImageProcessingSettings until the clip was modified, by checking its modified time.
	 * The cached settings won't be changed, but replaced with newly created settings, when the clip was modified.
	 */
	public ImageProcessingSettings getSettings()
	{
		long modifiedTime = clip.getModifiedTime();
		
		// invalidate cached settings
		if (modifiedTime > lastFrame)
		{
			lastFrame = modifiedTime;
			
			ImageProcessingSettings.safeReleaseImageProcessingSetttings(settings);
			settings = null;
		}
		
		if (settings == null)
		{
			// A new instance is filled from the clip's defaults.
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
	
	@Override
	public Object get()
	{
		return getSettings();
	}
}
