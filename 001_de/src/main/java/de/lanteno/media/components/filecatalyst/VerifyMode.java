package de.lanteno.media.components.filecatalyst;

/**
 * Defines the integrity verification mode
 */
public enum VerifyMode {

    /**
     * Full: while a file is being uploaded, verify its entirety (concurrent)
     */
    FULL(0),

    /**
     * Concurrent: while a file is being uploaded, verify entire chunks of the file (concurrent)
     */
    CONCURRENT(2),

    /**
     * Partial: after the file upload has been completed, verify only specified portions or regions of file (non-concurrent).
     */
    PARTIAL(3);

    /**
     * Numeric code passed to the client's verify mode setter. The codes skip 1, so use getValue,
     * never ordinal().
     */
    private int value;

    VerifyMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
