/*
 * Event whose only content is the volume provider passed to its constructor.
 */
package de.lanteno.media.components.index;

public class VolumeUpdateEvent extends ProviderHolder {

	VolumeUpdateEvent(VolumeProvider provider) {
		super(provider);
	}

}
