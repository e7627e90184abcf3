/*
 * Event holding just its volume provider, with no other data.
 */
package de.lanteno.media.components.index;

public class VolumeStateEvent extends ProviderHolder {

	VolumeStateEvent(VolumeProvider provider) {
		super(provider);
	}

}
