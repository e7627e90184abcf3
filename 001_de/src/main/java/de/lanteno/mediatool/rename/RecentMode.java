package de.lanteno.mediatool.rename;

/**
 * Defines if and how recent values should be included.
 */
public enum RecentMode {
	/**
	 * NONE skips restoring the stored recent path when history loads.
	 */
	NONE,
	MOST_RECENT
}
