/*
 * Ratings from REJECTED at -1 through FIVE_STARS at 5, each with a display string built once.
 */
package de.lanteno.media.components.metadata;

public enum Rating {
	REJECTED(-1),
	UNRATED(0),
	ONE_STAR(1),
	TWO_STARS(2),
	THREE_STARS(3),
	FOUR_STARS(4),
	FIVE_STARS(5);
	
	private final int value;
	private final String stars;
	
	Rating(int value) {
		this.value = value;
		
		// REJECTED shows X and UNRATED shows an empty string. Positive values repeat the star
		// character, so THREE_STARS shows three stars.
		if (value == -1) {
			stars = "X";
		} else if (value == 0) {
			stars = "";
		} else {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < value; i++) {
				buf.append("\u2605");
			}
			
			stars = buf.toString();
		}
	}

	public int getValue() {
		return value;
	}

	public String getStars() {
		return stars;
	}
	
	/**
	 * Maps a number back to its constant. Any value outside -1 to 5 throws
	 * IllegalArgumentException.
	 */
	public static Rating fromValue(int value) {
		switch (value) {
			case 0:
				return UNRATED;
			case 1:
				return ONE_STAR;
			case 2:
				return TWO_STARS;
			case 3:
				return THREE_STARS;
			case 4:
				return FOUR_STARS;
			case 5:
				return FIVE_STARS;
			case -1:
				return REJECTED;
			default:
				throw new IllegalArgumentException("Illegal rating value: " + value);
		}
	}
}
