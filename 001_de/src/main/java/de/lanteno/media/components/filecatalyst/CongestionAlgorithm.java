package de.lanteno.media.components.filecatalyst;

/**
 * FileCatalyst congestion control algorithms
 */
public enum CongestionAlgorithm {

    /**
     * RTT based congestion control algorithm.
     */
    RTT_BASED(0),

    /**
     * Loss based congestion control algorithm
     */
    LOSS_BASED(1);

    /**
     * Numeric code passed to the client's congestion strategy setter.
     */
    private int value;

    CongestionAlgorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
