/*
 * Holds an int count and a boolean flag, both set only by the constructor.
 */
package de.lanteno.apple.frameworks.util2;

public class ValueFlagPair {

	private boolean enabled;
	private int count;

	public ValueFlagPair(int count, boolean enabled) {
		this.count = count;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getCount() {
		return count;
	}


}
