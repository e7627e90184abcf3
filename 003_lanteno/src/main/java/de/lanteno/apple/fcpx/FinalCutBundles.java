/*
 * Constants for the bundle file extension and bundle identifiers, plus a helper that turns a video
 * track's time base into an IntRational.
 */
package de.lanteno.apple.fcpx;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.stream.VideoTrack;

public class FinalCutBundles {

	public static final String fcpBundleExtension = "fcpbundle";

	public static final String finalCutBundleId = "com.apple.FinalCut";
	public static final String finalCutTrialBundleId = "com.apple.FinalCutTrial";

	/**
	 * Casts the time base numerator and denominator to int before building the fraction.
	 */
	public static IntRational resolutionOf(VideoTrack track) {
		return IntRational.of((int) track.getTimeBase().getNumerator(), (int) track.getTimeBase().getDenominator());
	}

}
