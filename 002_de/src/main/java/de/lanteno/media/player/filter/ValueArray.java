/*
 * Wraps an int array. getValues returns a fresh copy, so callers cannot change the stored values.
 */
package de.lanteno.media.player.filter;

import java.util.Arrays;

public class ValueArray {

	private int[] values;
	public ValueArray(int[] values)  {
		this.values = values;
	}


	public int[] getValues() {
		return Arrays.copyOf(values, values.length);
	}
}
