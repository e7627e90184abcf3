/*
 * Checks and enables features identified by long numbers; the DefaultImplementation annotation
 * names PropertyFeatureToggles as the default binding.
 */
package de.lanteno.support.features;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = PropertyFeatureToggles.class)
public interface FeatureToggles {
    boolean isEnabled(long feature);
    boolean isAnyEnabled(long... feature);
    void    enable(long... features);
}
