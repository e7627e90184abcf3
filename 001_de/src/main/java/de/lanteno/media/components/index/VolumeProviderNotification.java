/*
 * Notification carrying only its volume provider; it adds nothing to ProviderHolder.
 */
package de.lanteno.media.components.index;

public class VolumeProviderNotification extends ProviderHolder {

	VolumeProviderNotification(VolumeProvider owner) {
		super(owner);
	}
}
