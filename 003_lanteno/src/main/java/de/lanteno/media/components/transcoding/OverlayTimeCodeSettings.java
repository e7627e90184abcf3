/*
 * Holds the look of a timecode overlay: font file, size class, colours, background opacity, box
 * flag and one of nine positions. The no-argument constructor picks a font from a system property
 * or from a per-OS default and fails when none exists; the other constructor takes a font file
 * that must already exist. The scale methods turn pixel sizes passed in by the caller into font
 * size, spacing and margins, and the spec methods build color@alpha strings. Setters return this
 * so calls can be chained.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;

import java.io.File;

public class OverlayTimeCodeSettings {

	public enum TimeCodePosition {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT,
		LEFT, CENTER, RIGHT,
		BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	/**
	 * How large is the font in relation to the font size passed in.
	 *
	 */
	public enum OverlaySize {
		/**
		 * Each constant holds a font size ratio and a spacing ratio; for a passed size of 1080,
		 * REGULAR gives a font size of 66 and LARGE gives 108.
		 */
		SMALL	(0.0381, 0.010),
		REGULAR	(0.0618, 0.014),
		LARGE	(0.100,	 0.018);
		private final double sizeRatio;
		private final double spacingRatio;
		private OverlaySize(double sizeRatio, double spacingRatio) {
			this.sizeRatio = sizeRatio;
			this.spacingRatio = spacingRatio;
		}
		private double getSizeRatio() {
			return sizeRatio;
		}
		public double getSpacingRatio() {
			return spacingRatio;
		}
	}

	private final File fontFile;

	private OverlaySize size = OverlaySize.REGULAR;

	private String color = "0xffffff";

	private double scale = 1.0;

	/**
	 * Fixed at true with no setter, so isEnabled always returns true; the background colour below
	 * is fixed the same way.
	 */
	private final boolean enabled = true;

	private final String backgroundColor = "0x000000";

	/**
	 * Value between 0.0 and 1.0
	 */
	private double backgroundOpacity = .5d;

	private boolean showBox = false;

	private TimeCodePosition position = TimeCodePosition.BOTTOM_CENTER;

	public OverlayTimeCodeSettings() {
		// Lookup order is the fixed file name inside the lanteno.font.dir directory, then the
		// operating system default. A missing file in that directory falls through to the default
		// silently.
		String dir = System.getProperty("lanteno.font.dir");
		File fontFile = null;
		if (!Strings.isNullOrEmpty(dir)) {
			fontFile = new File(dir, "apercu-mono-regular.otf");
		}
		if (fontFile != null && fontFile.exists()) {
			this.fontFile = fontFile;
		} else if (HardwareSupport.isMac()) {
			// Version 11 or later gets the .ttc Courier file; older versions get the .dfont one.
			this.fontFile = HardwareSupport.isVersionAtLeast("11")
					? new File("/System/Library/Fonts/Courier.ttc")
					: new File("/System/Library/Fonts/Courier.dfont");
		} else if (HardwareSupport.isWindows()) {
			this.fontFile = new File("C:/Windows/Fonts/cour.ttf");
		} else if (HardwareSupport.isLinux()) {
			this.fontFile = new File("/usr/share/fonts/default/Type1/n022023l.pfb");
		} else {
			// Reached only when no font was found in the configured directory and the OS matches
			// none of the three checks.
			throw new RuntimeException("Operating system does not support timecode overlay yet. No font file set.");
		}
		// The chosen default path is checked at once, so a missing OS font fails construction
		// instead of surfacing later.
		if (!this.fontFile.exists()) {
			throw new RuntimeException("Font file " + this.fontFile.getPath() + " not found. Cannot create OverlayTimeCodeSettings");
		}
	}

	/**
	 * A null file throws NullPointerException from exists() before the precondition message is
	 * used; the Nonnull annotation enforces nothing at run time.
	 */
	public OverlayTimeCodeSettings(@Nonnull File fontFile) {
		Preconditions.checkArgument(fontFile.exists(), "Font file does not exist");
		this.fontFile = fontFile;
	}


	public File getFontFile() {
		return fontFile;
	}

	/**
	 * Multiplies by the size ratio and truncates toward zero: 1080 at SMALL is 41.148, giving 41.
	 */
	public int scaleFontSize(int fontSizePassed) {
		return (int)(fontSizePassed * size.getSizeRatio());
	}

	public OverlaySize getSize() {
		return size;
	}

	public OverlayTimeCodeSettings setSize(@Nonnull OverlaySize size) {
		Preconditions.checkNotNull(size, "Overlay size cannot be null");
		this.size = size;
		return this;
	}

	public String getColorSpec() {
		return color + "@" + scale;
	}

	public boolean getShowBox() {
		return showBox;
	}

	public OverlayTimeCodeSettings setShowBox(boolean showBox) {
		this.showBox = showBox;
		return this;
	}

	public TimeCodePosition getPosition() {
		return position;
	}

	public OverlayTimeCodeSettings setPosition(@Nonnull TimeCodePosition position) {
		Preconditions.checkNotNull(position, "Position cannot be null");
		this.position = position;
		return this;
	}

	/*
	 * Define a horizontal margin more or less relative to horizontal scale
	 */
	public int scaleHorizontalMargin(int width) {
		// Truncated 6 percent of the width: 1920 gives 115.
		return (int) (width * 0.06);
	}

	/*
	 * Define a vertical margin more or less relative to horizontal scale
	 */
	public int scaleVerticalMargin(int width) {
		// Truncated 11.75 percent of the width: 1920 gives 225.
		return (int) (width * 0.1175);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getBackgroundSpec() {
		return backgroundColor + "@" + backgroundOpacity;
	}

	/**
	 * setter for background opacity
	 * @param backgroundOpacity value between 0.0 and 1.0
	 */
	public OverlayTimeCodeSettings setBackgroundOpacity(double backgroundOpacity) {
		// Clamps into 0.0 to 1.0: 1.5 becomes 1.0 and -0.2 becomes 0.0, while NaN fails both tests
		// and is stored unchanged.
		this.backgroundOpacity = backgroundOpacity > 1 ? 1.0 : backgroundOpacity  < 0 ? 0.0 : backgroundOpacity;
		return this;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	/**
	 * Rounds instead of truncating, unlike scaleFontSize: 66 at REGULAR is 0.924, giving 1.
	 */
	public int scaleSpacing(int scaledTextSize) {
		return (int)(Math.round(scaledTextSize * size.getSpacingRatio()));
	}

	/**
	 * Compares only the font file and the fields that have setters; colour, scale, enabled and
	 * background colour are not compared. Double.compare makes two NaN opacities equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OverlayTimeCodeSettings that = (OverlayTimeCodeSettings) o;

		if (Double.compare(that.backgroundOpacity, backgroundOpacity) != 0) return false;
		if (showBox != that.showBox) return false;
		if (!fontFile.equals(that.fontFile)) return false;
		if (size != that.size) return false;
		return position == that.position;
	}

	/**
	 * Uses the same five fields as equals, folding the opacity's 64 bits into 32 the way
	 * Double.hashCode does.
	 */
	@Override
	public int hashCode() {
		int result;
		long temp;
		result = fontFile.hashCode();
		result = 31 * result + size.hashCode();
		temp = Double.doubleToLongBits(backgroundOpacity);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (showBox ? 1 : 0);
		result = 31 * result + position.hashCode();
		return result;
	}
}
