/*
 * ProviderHolder subtype with no members of its own beyond construction.
 */
package de.lanteno.media.components.index;

public class ProviderView extends ProviderHolder {

    ProviderView(VolumeProvider provider) {
        super(provider);
    }

}
