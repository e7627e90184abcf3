/*
 * Event that carries only its volume provider and nothing else.
 */
package de.lanteno.media.components.index;

public class VolumeLifecycleEvent extends ProviderHolder {
	
	VolumeLifecycleEvent(VolumeProvider provider) {
		super(provider);
	}

}
