package de.lanteno.core.feature;

import de.lanteno.inject.permission.Named2;

/**
 * A feature that a licence may unlock, named by its enum constant. A bundle of features, such as
 * an edition, answers hasFeature for each feature it holds.
 */
public interface Feature extends Named2 {

    default boolean hasFeature(Feature feature) {
        return equals(feature);
    }
}
