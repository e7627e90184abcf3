package de.lanteno.mediatool;

/**
 * This enumeration is used to trigger cleanup actions.
 */
public enum CleanupAction
{
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	REMOVE_INDEX,
	REMOVE_INDEX_LOCK,
	CLEAR_CACHES,
	RESET_PREFERENCES;
}
