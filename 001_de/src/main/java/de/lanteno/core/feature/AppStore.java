package de.lanteno.core.feature;

/**
 * Answers which features the current licence unlocks.
 */
public interface AppStore {

    boolean isFeatureEnabled(Feature feature);

    boolean isAnyFeatureEnabled(Feature... features);

    default boolean isEnabled(Feature feature) {
        return isFeatureEnabled(feature);
    }
}
