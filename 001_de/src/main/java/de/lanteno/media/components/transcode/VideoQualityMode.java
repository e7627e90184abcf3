/*
 * Two quality modes; toString looks up a localized label keyed "VideoQualityMode." plus the
 * constant name.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.components.i18n.Localizer;

public enum VideoQualityMode {

	QUALITY_BASED, BITRATE_BASED;
	
	
	@Override
	public String toString() {
		return Localizer.translate("VideoQualityMode." + name());
	}
}
