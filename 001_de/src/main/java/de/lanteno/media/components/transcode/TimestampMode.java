package de.lanteno.media.components.transcode;

/**
 * Selects how the output timestamp is set for a transcode.
 */
public enum TimestampMode {
	/**
	 * Keep the source timestamp if possible
	 */
	KEEP_IF_POSSIBLE,
	/**
	 * Start at zero timestamp
	 */
	START_AT_ZERO,
	/**
	 * Use the creation date of the file as timestamp
	 */
	FROM_FILE_CREATION_TIMESTAMP,
	/**
	 * Do not set any timestamp
	 */
	SUPPRESS,
	/**
	 * Override with specified timestamp
	 */
	OVERRIDE;
}
