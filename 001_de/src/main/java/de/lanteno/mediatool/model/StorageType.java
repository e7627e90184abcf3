/*
 * Classifies a VolumeProvider by checking its system-volume flags in a fixed order; the first true
 * check wins, and a provider matching none of them is UNKNOWN.
 */
package de.lanteno.mediatool.model;

import de.lanteno.media.components.index.VolumeProvider;

import java.util.Locale;

public enum StorageType {
	INTERNAL, REMOVABLE, NETWORK, UNKNOWN;

	static StorageType typeOf(VolumeProvider provider) {
		if (provider.isUnmountedSystemVolume()) {
			return INTERNAL;
		} else if (provider.isMountedSystemVolume()) {
			return REMOVABLE;
		} else if (provider.isDefaultSystemVolume()) {
			return NETWORK;
		} else {
			return UNKNOWN;
		}
	}

	@Override
	public String toString() {
		// Locale.ENGLISH keeps the lower-casing independent of the default locale, so INTERNAL
		// always prints as internal.
		return name().toLowerCase(Locale.ENGLISH);
	}

}
