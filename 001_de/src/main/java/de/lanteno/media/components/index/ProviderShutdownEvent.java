/*
 * Event that makes the provider it carries unsubscribe and stop its worker.
 */
package de.lanteno.media.components.index;

public class ProviderShutdownEvent extends ProviderHolder {

    ProviderShutdownEvent(VolumeProvider provider) {
        super(provider);
    }
}
