package de.lanteno.me.exception;

import de.lanteno.inject.permission.Named2;

/**
 * Carries the feature, so callers can report which feature is unlicensed.
 */
public class UnlicensedFeatureException extends RuntimeException {

    private final Named2 featureKey;

    public UnlicensedFeatureException(Named2 featureKey, String message) {
        super(message);
        this.featureKey = featureKey;
    }

    public Named2 getFeatureKey() {
        return featureKey;
    }
}
