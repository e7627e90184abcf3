package de.lanteno.mediatool.filter;

/**
 * Whether the compatibility filter should match compatible or incompatible files.
 * 
 */
public enum CompatibilityMode {
	
	/**
	 * Selects which side of the exclusion check CompatibilityFilter matches.
	 */
	COMPATIBLE_FILES,

	INCOMPATIBLE_FILES;
}
