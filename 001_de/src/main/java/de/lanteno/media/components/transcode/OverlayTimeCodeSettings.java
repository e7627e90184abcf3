/*
 * Fixes a font file at construction, either found by system property and platform or passed in,
 * and it must exist. The other settings change through chained setters that return this. The scale
 * methods turn a frame dimension into pixel values: scaleWidth and scaleMargin through the chosen
 * OverlaySize, scaleHeight and scaleFontSize by fixed factors. equals and hashCode cover font,
 * size, opacity, shadow, drop-frame and position.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.process.Platform;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Settings for drawing a timecode overlay: font file, size, position,
 * shadow and background opacity.
 */
public class OverlayTimeCodeSettings {

	private final File fontFile;
	private OverlaySize size = OverlaySize.REGULAR;
	private String color = "0xffffff";
	private double sizeScale = 1;
	/**
	 * enabled and background are final constants, so isEnabled always returns true and
	 * getBackground always begins with the same colour.
	 */
	private final boolean enabled = true;
	private final String background = "0x000000";
	private double backgroundOpacity = 0.5;
	private boolean shadow = false;
	private TimeCodePosition position = TimeCodePosition.BOTTOM_CENTER;
	/** Whether the burnt-in timecode counts drop-frame; the dialog takes it from the settings. */
	private boolean dropFrame;

	/**
	 * Tries the font in the lanteno.font.dir directory first, then a fixed per-platform font.
	 * Throws RuntimeException on other platforms or when the chosen file is missing.
	 */
	public OverlayTimeCodeSettings() {

		File commandFile = null;
		String fontDir = System.getProperty("lanteno.font.dir");
		if(!Strings.isNullOrEmpty(fontDir)) {
			// The property directory counts only if this file exists in it; otherwise the platform
			// font below is chosen.
			commandFile = new File(fontDir, "apercu-mono-regular.otf");
		}

		if(commandFile != null && commandFile.exists()) {
			this.fontFile = commandFile;
		}
		else {
			if(Platform.isMac()) {
				this.fontFile = new File("/System/Library/Fonts/Courier.dfont");
			}
			else if(Platform.isWindows()) {
				this.fontFile = new File("C:/Windows/Fonts/cour.ttf");
			}
			else if(Platform.isLinux()) {
				this.fontFile = new File("/usr/share/fonts/default/Type1/n022023l.pfb");
			}
			else {
				throw new RuntimeException("Operating system does not support timecode overlay yet. No font file set.");
			}
		}
		// Runs for both branches, so a configured or platform font that is missing fails here.
		if(!this.fontFile.exists()) {
			throw new RuntimeException("Font file " + this.fontFile.getPath() + " not found. Cannot create OverlayTimeCodeSettings");
		}
	}

	public OverlayTimeCodeSettings(@Nonnull File fontFile) {
		// A null fontFile throws NullPointerException from exists() before the check; a missing
		// file throws IllegalArgumentException.
		Preconditions.checkArgument(fontFile.exists(), "Font file does not exist");
		this.fontFile = fontFile;
	}

	/**
	 * @return the font
	 */
	public File getFontFile() {
		return fontFile;
	}

	public int scaleWidth(int width) {
		// With REGULAR, width 1920 gives 1920 * 0.0618 = 118.656, and the cast truncates it to
		// 118.
		return (int) (width * size.getWidthFactor());
	}

	public OverlaySize getSize() {
		return size;
	}

	public OverlayTimeCodeSettings setSize(@Nonnull OverlaySize size) {
		Preconditions.checkNotNull(size, "Overlay size cannot be null");
		this.size = size;
		return this;
	}

	public String getColorAndScale() {
		return color + "@" + this.sizeScale;
	}

	public OverlayTimeCodeSettings setDropFrame(boolean dropFrame) {
		this.dropFrame = dropFrame;
		return this;
	}

	public boolean isDropFrame() {
		return dropFrame;
	}

	public boolean isShadow() {
		return shadow;
	}

	public OverlayTimeCodeSettings setShadow(boolean shadow) {
		this.shadow = shadow;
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

	public int scaleHeight(int height) {
		// Independent of the size preset: height 1080 gives 64.8, truncated to 64.
		return (int) (height * 0.06);
	}

	public int scaleFontSize(int fontSize) {
		// For example, 1080 gives 126.9, truncated to 126.
		return (int) (fontSize * 0.1175);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getBackground() {
		return background + "@" + backgroundOpacity;
	}

	public OverlayTimeCodeSettings setBackgroundOpacity(double opacity) {
		// Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; NaN fails both tests and is stored
		// as is.
		this.backgroundOpacity = opacity > 1 ? 1 : (opacity < 0 ? 0 : opacity);
		return this;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public int scaleMargin(int i) {
		// Rounds rather than truncates: 1920 with REGULAR gives 26.88, which becomes 27.
		return (int) Math.round((i * size.getSizeFactor()));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		OverlayTimeCodeSettings that = (OverlayTimeCodeSettings) o;

		// Double.compare treats NaN as equal to itself and 0.0 as unlike -0.0, matching
		// doubleToLongBits in hashCode.
		if(Double.compare(that.backgroundOpacity, backgroundOpacity) != 0)
			return false;
		if(shadow != that.shadow)
			return false;
		if(dropFrame != that.dropFrame)
			return false;
		if(!fontFile.equals(that.fontFile))
			return false;
		if(size != that.size)
			return false;
		return position == that.position;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = fontFile.hashCode();
		result = 31 * result + size.hashCode();
		temp = Double.doubleToLongBits(backgroundOpacity);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (shadow ? 1 : 0);
		result = 31 * result + (dropFrame ? 1 : 0);
		result = 31 * result + position.hashCode();
		return result;
	}
}
