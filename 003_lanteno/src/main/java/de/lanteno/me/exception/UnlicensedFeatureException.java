package de.lanteno.me.exception;

import de.lanteno.inject.feature.FeatureKey;

/**
 * Carries the FeatureKey, so callers can report which feature is unlicensed.
 */
public class UnlicensedFeatureException extends RuntimeException {

    private final FeatureKey featureKey;

    public UnlicensedFeatureException(FeatureKey featureKey, String message) {
        super(message);
        this.featureKey = featureKey;
    }

    public FeatureKey getFeatureKey() {
        return featureKey;
    }
}
