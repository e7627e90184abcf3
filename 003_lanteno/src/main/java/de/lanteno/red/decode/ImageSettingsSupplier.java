/*
 * Hands out image processing settings for a clip, creating them lazily from the clip's defaults
 * and keeping one instance between calls. With autoRefresh, a modified time newer than the last
 * seen revision releases the old settings and builds new ones. Because revision starts at 0, the
 * first call with a positive time refreshes. The clip is retained on construction and released,
 * along with the settings, in dispose.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.red.Clip;
import de.lanteno.red.ImageProcessingSettings;

import java.util.function.Supplier;

class ImageSettingsSupplier implements Disposable, Supplier<ImageProcessingSettings> {

	private final de.lanteno.red.Clip clip;
	private final boolean autoRefresh;
	private long revision;

	private volatile ImageProcessingSettings settings;

	ImageSettingsSupplier(de.lanteno.red.Clip clip, boolean autoRefresh) {
		Preconditions.checkNotNull(clip);

		this.clip = clip.retain();
		this.autoRefresh = autoRefresh;
	}

	public ImageProcessingSettings getSettings() {

		if (autoRefresh) {
			long sidecarTimestamp = clip.getModifiedTime();
			if (sidecarTimestamp > revision) {
				revision = sidecarTimestamp;
				ImageProcessingSettings.safeReleaseImageProcessingSetttings(settings);
				settings = null;
			}
		}

		if (settings == null) {
			settings = ImageProcessingSettings.newImageProcessingSettings();
			clip.fillDefaultImageProcessingSettings(settings);
		}

		return settings;
	}

	@Override public void dispose() {
		ImageProcessingSettings.safeReleaseImageProcessingSetttings(settings);
		Clip.safeRelease(clip);
	}


	@Override public ImageProcessingSettings get() {
		return getSettings();
	}
}
