package de.lanteno.media.av.videolevels;

import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Declaration order puts L1B (9) after L1 (10), so ordinal order is not level-number order.
 */
public enum MacroblockLevel implements MediaDescriptor {

	//  level number, label, max macroblocks per frame, max macroblocks per second

	L1   (10, "1",   99,   1485),
	L1B  (9,  "1 B", 99,   1485),
	L1_1 (11, "1.1", 396,  3000),
	L1_2 (12, "1.2", 396,  6000),
	L1_3 (13, "1.3", 396,  11880),
	L2   (20, "2",   396,  11880),
	L2_1 (21, "2.1", 792,  19800),
	L2_2 (22, "2.2", 1620, 20250),
	L3   (30, "3",   1620, 40500),
	L3_1 (31, "3.1", 3600, 108000),
	L3_2 (32, "3.2", 5120, 216000),
	L4   (40, "4",   8192, 245760),
	L4_1 (41, "4.1", 8192, 245760),
	L4_2 (42, "4.2", 8704, 522240),
	L5   (50, "5",   22080, 589824),
	L5_1 (51, "5.1", 36864, 983040),
	L5_2 (52, "5.2", 36864, 2073600),

	;

	private static final int macroblockScale = 256;

	private final int levelNumber;
	private final String label;
	private final int maxMacroblocks;
	private final int maxSamples;

	private MacroblockLevel(int levelNumber, String label, int maxMacroblocks, int maxSamples) {
		this.levelNumber = levelNumber;
		this.label = label;
		this.maxMacroblocks = maxMacroblocks;
		this.maxSamples = maxSamples;
	}

	/**
	 * Levels are characterized with an integer multiplied by 10.
	 * <br><br>
	 * Example: 32 is Level 3.2
	 */
	public int getLevelNumber() {
		return levelNumber;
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
	 * Checks if this level supports a given stream.
	 *
	 * @param stream video stream to check
	 * @return <code>true</code> if level supports stream <br>
	 *          <code>false</code> if level does not support stream
	 */
	public boolean supportsStream(VideoStream stream) {
		// get the number of macroblocks for this stream
		final int width = stream.getWidth();
		final int height = stream.getHeight();
		// Each dimension is rounded up to whole 16-pixel macroblocks, e.g. 1920x1080 gives 120 *
		// 68 = 8160.
		final int streamMacroblocks = ((width+15) / 16) * ((height+15) / 16);

		// compare number of macroblocks with the maximum allowed for this level
		if(streamMacroblocks > maxMacroblocks) {
			return false;
		}

		// check whether framerate of stream supportable with the macroblocks on this level;
		// both rates are rounded to a tenth before comparing
		final double streamFrameRate = stream.getFrameRate().doubleValue();
		// Example: L4 with 8160 macroblocks allows 245760 / 8160 = 30.117, rounded to 30.1. A zero
		// width or height gives 0 macroblocks and an infinite rate instead of an exception.
		final double levelMaxFrameRate = (double)maxSamples / (double)streamMacroblocks;
		if(roundToTenth(streamFrameRate) > roundToTenth(levelMaxFrameRate)) {
			return false;
		}

		return true;
	}

	private double roundToTenth(double d) {
		// Half-up to one decimal: 29.97 becomes 30.0.
		return Math.round(d * 10) / 10.0;
	}

	@SuppressWarnings("unused")
	private int maxPixels() {
		// Example: L1 gives 99 * 256 = 25344 pixels.
		return maxMacroblocks * macroblockScale;
	}

	@SuppressWarnings("unused")
	private int maxBitRate() {
		return maxSamples * macroblockScale;
	}

	public static MacroblockLevel fromLevelNumber(int level) {
		for (MacroblockLevel s : values()) {
			if(s.levelNumber == level) {
				return s;
			}
		}
		// Any number not declared above, such as 14, returns null.
		return null;
	}
}
