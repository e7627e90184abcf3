package de.lanteno.support.features;

import de.lanteno.inject.binding.ImplementedBy;

@ImplementedBy(value = PropertyFeatureToggles.class)
public interface FeatureToggles {
    boolean isEnabled(long feature);
    boolean isAnyEnabled(long... feature);
    void    enable(long... features);
}
