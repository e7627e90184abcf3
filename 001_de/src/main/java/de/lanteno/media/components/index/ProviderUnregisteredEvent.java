/*
 * Event that holds a volume provider through ProviderHolder; only this package can create it.
 */
package de.lanteno.media.components.index;

public class ProviderUnregisteredEvent extends ProviderHolder
{
    ProviderUnregisteredEvent(VolumeProvider provider)
    {
        super(provider);
    }
}
