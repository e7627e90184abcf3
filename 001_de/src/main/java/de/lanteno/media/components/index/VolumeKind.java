/*
 * Groups of volume providers; each constant also serves as a Guava predicate that matches
 * providers whose group is that constant.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

public enum VolumeKind implements Predicate<VolumeProvider> {
	WORKSPACE, REMOVABLE_DEVICES;
	
	public boolean matches(VolumeProvider input) {
		// Identity comparison is enough because enum constants are singletons.
		return input.getGroup() == this;
	}

	@Override
	public boolean apply(VolumeProvider input) {
		return matches(input);
	}
}
