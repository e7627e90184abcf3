package de.lanteno.apple.finalcut;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.info.VideoTrack;

public class FinalCutSupport {

	public static final String APP_BUNDLE_ID = "com.apple.FinalCut";
	
	/**
	 * Width over height, each truncated to int. For example, 1920.0 x 1080.0 gives
	 * IntRational.of(1920, 1080).
	 */
	public static IntRational frameSizeOf(VideoTrack track) {
		
		return IntRational.of((int)track.getFrameSize().getWidth(), (int)track.getFrameSize().getHeight());
				
	}
	
}
