package de.lanteno.media.components.filecatalyst;

/**
 * The congestion control configuration
 */
public class FileCatalystCongestionControl {

    /**
     * The congestion control algorithm used
     */
    private CongestionAlgorithm algorithm;

    /**
     * Defines the start rate mode
     */
    private StartRateMode startRateMode;

    /**
     * Defines the congestion start rate, only used if {@code startRateMode} is set to {@link StartRateMode#SPECIFY}
     */
    private int startRate;

    /**
     * Dictates the congestion control response to congestion.
     */
    private int aggression;

    /**
     * No checks are made. A null algorithm or start rate mode fails when a connection applies the
     * settings.
     */
    public FileCatalystCongestionControl(CongestionAlgorithm algorithm, StartRateMode startRateMode, int startRate, int aggression) {
        this.algorithm = algorithm;
        this.startRateMode = startRateMode;
        this.startRate = startRate;
        this.aggression = aggression;
    }

    public CongestionAlgorithm getAlgorithm() {
        return algorithm;
    }

    public StartRateMode getStartRateMode() {
        return startRateMode;
    }

    /**
     * Ignored unless the start rate mode is SPECIFY; in that case it is passed to the client
     * unchanged.
     */
    public int getStartRate() {
        return startRate;
    }

    /**
     * Passed to the client unchanged.
     */
    public int getAggression() {
        return aggression;
    }
}
