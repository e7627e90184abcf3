/*
 * Maps coded level numbers to enum constants that each carry a display label. toString and
 * getDescription return the label, while getName returns the constant name, so L5_2 reads "5.2"
 * but is named "L5_2".
 */
package de.lanteno.media.av.codedlevels;

import de.lanteno.media.av.MediaDescriptor;

public enum CodedLevel implements MediaDescriptor {

	L1   (30,"1"),
	L2   (60,"2"),
	L2_1 (63,"2.1"),
	L3   (90,"3"),
	L3_1 (93,"3.1"),
	L4   (120,"4"),
	L4_1 (123,"4.1"),
	L5   (150,"5"),
	L5_1 (153,"5.1"),
	L5_2 (156,"5.2"),
	L6   (180,"6"),
	L6_1 (183,"6.1"),
	L6_2 (186,"6.2"),

	;

	private final int levelNumber;
	private final String label;

	private CodedLevel(int levelNumber, String label) {
		this.levelNumber = levelNumber;
		this.label = label;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getDescription() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Level numbers are 30 times the level. <br><br>
	 * Example: 156 is Level 5.2
	 */
	public static CodedLevel fromLevelNumber(int level) {
		for (CodedLevel s : values()) {
			// Only an exact match counts: 93 returns L3_1, while 95 or any other number missing
			// from the table falls through to null.
			if(s.levelNumber == level) {
				return s;
			}
		}
		return null;
	}
}
