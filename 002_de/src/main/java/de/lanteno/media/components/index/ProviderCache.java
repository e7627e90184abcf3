/*
 * Holder subtype that adds no state or behaviour to ProviderHolder.
 */
package de.lanteno.media.components.index;

public class ProviderCache extends ProviderHolder {

    ProviderCache(VolumeProvider provider) {
        super(provider);
    }

}
