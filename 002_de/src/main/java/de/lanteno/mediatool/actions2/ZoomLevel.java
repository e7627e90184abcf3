/*
 * Fixed set of zoom choices, each a display label and a percent, with FIT marked by percent 0.
 * values lists them in menu order, factors gives the scale factors without FIT, and fromFactor
 * maps a factor back to its level.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

public class ZoomLevel {

	/**
	 * Trailing spaces are appended to the translated label, so the FIT text is wider than the word
	 * itself.
	 */
	final static ZoomLevel FIT = new ZoomLevel(Resources.getString("Player.SizeControl.Fit") + "           ", 0); //$NON-NLS-1$ //$NON-NLS-2$
	
	final static ZoomLevel ZOOM_25 = new ZoomLevel("25%", 25); //$NON-NLS-1$
	
	final static ZoomLevel ZOOM_50 = new ZoomLevel("50%", 50); //$NON-NLS-1$

	final static ZoomLevel ZOOM_75 = new ZoomLevel("75%", 75); //$NON-NLS-1$
	
	final static ZoomLevel ZOOM_100 = new ZoomLevel("100%", 100); //$NON-NLS-1$
	
	final static ZoomLevel ZOOM_200 = new ZoomLevel("200%", 200); //$NON-NLS-1$
	
	final static ZoomLevel ZOOM_400 = new ZoomLevel("400%", 400); //$NON-NLS-1$
	
	final static ZoomLevel ZOOM_800 = new ZoomLevel("800%", 800); //$NON-NLS-1$
	
	private final String label;
	
	private final int percent;
	
	private ZoomLevel(final String label, final int percent) {
		this.label = label;
		this.percent = percent;
	}

	int getPercent() {
		return percent;
	}
	
	float getFactor() {
		return getPercent() / 100f;
	}
	
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Builds a new array on each call, so a caller can change it without affecting anyone else.
	 */
	public static ZoomLevel[] values() {
		return new ZoomLevel[] {
			FIT,
			ZOOM_25,
			ZOOM_50,
			ZOOM_75,
			ZOOM_100,
			ZOOM_200,
			ZOOM_400,
			ZOOM_800
		};
	}
	
	public static float[] factors() {
		// One shorter than values() because index 0, FIT, is skipped: levels[1] (25%) gives 0.25,
		// and the last entry (800%) gives 8.0.
		float[] values = new float[values().length - 1];
		ZoomLevel[] levels = values();
		for (int i = 0; i < values.length; i++) {
			values[i] = levels[i + 1].getPercent() / 100f;
		}
		return values;
	}

	static ZoomLevel fromFactor(final float factor) {
		// Rounds to a whole percent: 0.499f becomes 50 and returns ZOOM_50, 0 returns FIT, and an
		// unlisted value such as 1.5f (150) returns null.
		int value = Math.round(factor * 100f);
		for (ZoomLevel level : values()) {
			if (level.getPercent() == value) {
				return level;
			}
		}
		return null;
	}
	
}
