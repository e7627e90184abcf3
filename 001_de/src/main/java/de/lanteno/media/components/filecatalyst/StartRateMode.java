package de.lanteno.media.components.filecatalyst;

/**
 * Defines how the congestion start rate is calculated
 */
public enum StartRateMode {

    /**
     * The congestion start rate is set to the configured target rate
     */
    USE_TARGET,

    /**
     * The congestion start rate is set to a specific value
     */
    SPECIFY,

    /**
     * The congestion start rate is determined automatically
     */
    AUTO
}
