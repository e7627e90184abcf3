/*
 * Pairs a primitive flag with a nullable Boolean value, both fixed at construction.
 */
package de.lanteno.media.components.index;

class FlagValuePair {

	public final boolean flag;
	public final Boolean value;

	FlagValuePair(boolean flag, Boolean value) {
		this.flag = flag;
		this.value = value;
	}
}
