package de.lanteno.media.components.transcode;

import com.google.common.base.Strings;
import de.lanteno.media.av.MediaOption;

/**
 * Setting that also fills the preset's output name whenever a codec is set.
 */
class DefaultOutputNameListener extends PresetAttribute<MediaOption> {
	final Preset setting;
	
	DefaultOutputNameListener(Preset setting) {
		this.setting = setting;
	}
	
	@Override
	public void setValue(MediaOption value) {
		// The codec is stored first. An output name that is already set is never overwritten.
		super.setValue(value);
		
		// Use the first codec name as default output name when none is set
		if (Strings.isNullOrEmpty(setting.outputName.getValue())) {
			// Throws if the codec lists no names.
			setting.outputName.setValue(value.getAliases().get(0));
		}			
	}
}
