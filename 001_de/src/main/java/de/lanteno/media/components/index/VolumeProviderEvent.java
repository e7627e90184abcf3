/*
 * Event carrying only the volume provider it concerns, through ProviderHolder.
 */
package de.lanteno.media.components.index;

public class VolumeProviderEvent extends ProviderHolder {

	VolumeProviderEvent(VolumeProvider owner) {
		super(owner);
	}
}
