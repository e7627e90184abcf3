/*
 * Models the H.264 levels as constants, each holding its level_idc, a display label, a frame-size
 * limit in macroblocks and a macroblock-per-second limit. supports turns a track's width and
 * height into a macroblock count and checks it against the size limit. It then derives the highest
 * frame rate that count allows and compares it with the track's rate at one decimal place.
 * fromLevelIdc maps a numeric level_idc back to its constant.
 */
package de.lanteno.media.av.codec;

import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.stream.VideoTrack;

/** 
 * @see "ITU-T Recommendation H.264, Table A-1 - Level limits"
 */
public enum H264Level implements Labeled, MediaDescriptor {
	
	L1(10, "1", 99, 1485),
	L1B(9, "1 B", 99, 1485),
	L1_1(11, "1.1", 396, 3000),
	L1_2(12, "1.2", 396, 6000),
	L1_3(13, "1.3", 396, 11880),
	L2(20, "2", 396, 11880),
	L2_1(21, "2.1", 792, 19800),
	L2_2(22, "2.2", 1620, 20250),
	L3(30, "3", 1620, 40500),
	L3_1(31, "3.1", 3600, 108000),
	L3_2(32, "3.2", 5120, 216000),
	L4(40, "4", 8192, 245760),
	L4_1(41, "4.1", 8192, 245760),
	L4_2(42, "4.2", 8704, 522240),
	L5(50, "5", 22080, 589824),
	L5_1(51, "5.1", 36864, 983040),
	L5_2(52, "5.2", 36864, 2073600),
	L6(60, "6", 139264,	4177920),
	L6_1(61, "6.1", 139264, 8355840),
	L6_2(62, "6.2", 139264, 16711680)
	;
	
	private static final int unitScale = 256;

	private final int levelIdc;
	
	private final String label;
	
	private final int maxMacroblocks;
	
	private final int maxMacroblocksPerSecond;
	
	private H264Level(int levelIdc, String label, int maxMacroblocks, int maxMacroblocksPerSecond) {
		this.levelIdc = levelIdc;
		this.label = label;
		this.maxMacroblocks = maxMacroblocks;
		this.maxMacroblocksPerSecond = maxMacroblocksPerSecond;
	}
	
	public int getLevelIdc() {
		return this.levelIdc;
	}
	
	@Override
	public String getName() {
		return name();
	}
	
	@Override
	public String getDescription() {
		return this.label;
	}
	
	@Override
	public String toString() {
		return getDescription();
	}
	
	public boolean supports(VideoTrack track) {
		final int width = track.getWidth();
		final int height = track.getHeight();
		
		// Partial macroblocks count as whole ones.
		final int numberOfMacroblocks = (width + 15) / 16 * ((height + 15) / 16);
		
		if (numberOfMacroblocks > this.maxMacroblocks) {
			return false;
		}
		
		// For 1920x1080, (1935/16)*(1095/16) = 120*68 = 8160 macroblocks, which is within L4's
		// 8192. 245760/8160 is about 30.12 and rounds to 30.1, so a 29.97 or 30 fps track, both
		// 30.0 after rounding, passes.
		double maxFramesPerSecondForFormat = maxMacroblocksPerSecond / (double)numberOfMacroblocks;
		if (roundToTenth(track.getFrameRate().doubleValue()) > roundToTenth(maxFramesPerSecondForFormat)) {
			return false;
		}

		return true;
	}

	private double roundToTenth(double d) {
		return Math.round(d * 10) / 10d;
	}
	
	private int maxSamples() {
		return maxMacroblocks * unitScale;
	}
	
	private int maxBitrate() {
		return maxMacroblocksPerSecond * unitScale;
	}
	
	/**
	 * Scans the constants in declaration order and returns null when none has the given level_idc;
	 * the idc values are all distinct, so at most one matches.
	 */
	public static H264Level fromLevelIdc(int i) {
		for (H264Level l : H264Level.values()) {
			if (l.levelIdc == i) {
				return l;
			}
		}
		return null;
	}

}
