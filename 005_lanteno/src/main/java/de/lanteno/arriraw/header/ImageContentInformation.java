/*
 * Reads the image content section: white balance, tint, exposure index, target color space, pixel
 * aspect ratio, look name and color order. Enum fields go through fromCode, which yields null for
 * unknown codes. The aspect ratio float can also be turned into an integer fraction.
 */
package de.lanteno.arriraw.header;

import com.google.common.base.Preconditions;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;
import de.lanteno.math.Rational;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageContentInformation extends Struct<ImageContentInformation> {
	
	/**
	 * Package-visible so that ColorOrder and TargetColorSpace log their unknown-code warnings
	 * under this class.
	 */
	static Logger logger = LoggerFactory.getLogger(ImageContentInformation.class);
	
	ImageContentInformation(final long peer) {
		super(peer);
	}

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.WhiteBalanceKelvin")
	public int WhiteBalance() {
		return WhiteBalance(peer);
	}
	private static native int WhiteBalance(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.WhiteBalanceTintCc")
	public float GreenTintFactor() {
		return GreenTintFactor(peer);
	}
	private static native float GreenTintFactor(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.ExposureIndexAsa")
	public int ExposureIndex() {
		return ExposureIndex(peer);
	}
	private static native int ExposureIndex(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.ColorGammaSxS")
	public TargetColorSpace TargetColorSpace() {
		return TargetColorSpace.fromCode(TargetColorSpace(peer));
	}
	private static native int TargetColorSpace(long peer);

	public float PixelAspectRatio() {
		return PixelAspectRatio(peer);
	}
	// continued fraction expansion until the ratio matches within a relative 1e-6
	public Rational PixelAspectRatioAsRational() {
		// Negative ratios fail checkArgument with an IllegalArgumentException. Trace for 1.5: the
		// first pass takes a = 1, giving 1/1 and x = 2. The second pass takes a = 2, giving 3/2,
		// which matches, so 3/2 is returned. A ratio of 0 stops after one pass with 0/1.
		final float par = PixelAspectRatio();
		Preconditions.checkArgument(par >= 0);
		double nmr = 1, dnm = 0, nmr_old = 0, dnm_old = 1;
		double f = par, x = f;
		do {
			double a = Math.floor(x);
			double nmr_new = a * nmr + nmr_old; nmr_old = nmr; nmr = (int) nmr_new;
			double dnm_new = a * dnm + dnm_old; dnm_old = dnm; dnm = (int) dnm_new;
			x = 1.0 / (x - a);
		} while (Math.abs(f - nmr / dnm) > (f * 1.0E-6));
		return Rational.of((int) nmr, (int) dnm);
	}
	private static native float PixelAspectRatio(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.LookActive")
	public String LookFile() {
		return new VoidPointer(LookFile(peer)).asBytePointer().readString(20);
	}
	private static native long LookFile(long peer);

	public ColorOrder ColorOrder() {
		return ColorOrder.fromCode(ColorOrder(peer));
	}
	private static native int ColorOrder(long peer);

}
