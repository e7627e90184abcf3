/*
 * Holds one boolean fixed at construction and exposes it through a getter.
 */
package de.lanteno.media.components.index;

public class BooleanFlag {

	private boolean value;

	public BooleanFlag(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
}
