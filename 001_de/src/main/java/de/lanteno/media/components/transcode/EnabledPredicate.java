/*
 * Guava predicate that accepts a Preset when its enabled field is true, reading the field
 * directly.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Predicate;

class EnabledPredicate implements Predicate<Preset> {

	@Override
	public boolean apply(Preset input) {
		return isEnabled(input);
	}
	
	public boolean isEnabled(Preset setting) {
		return setting.enabled;
	}
}
