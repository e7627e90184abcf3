/*
 * Guava predicate that accepts a Preset exactly when its isValid returns true.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Predicate;

class ValidPredicate implements Predicate<Preset> {
	
	@Override
	public boolean apply(Preset input) {
		return isValid(input);
	}
	
	public boolean isValid(Preset setting) {
		return setting.isValid();
	}
}
