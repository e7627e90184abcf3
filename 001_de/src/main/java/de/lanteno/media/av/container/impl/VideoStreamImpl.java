/*
 * Turns a VideoStreamBuilder into a validated video stream. The shared fields go through
 * DefaultStream, the video fields are copied here, and a missing time base is taken from the frame
 * rate. validate throws IllegalArgumentException before the object is returned if required values
 * are absent or out of range. The display getters derive the shown size from the clean aperture
 * and pixel aspect ratio, and the display aspect ratio builds on them.
 */
package de.lanteno.media.av.container.impl;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;

import java.util.Arrays;

/**
 * Video stream.
 */
public class VideoStreamImpl extends DefaultStream implements VideoStream {

	private FrameRate frameRate;
	private FrameRate avgFrameRate;
	private boolean fixedFrameRate;
	private int width;
	private int height;
	private AspectRatio pixelAspectRatio;
	// optional information
	private PixelFormat pixelFormat;
	private ScanOrder fieldOrder;
	private long[] timestamps;
	private float rotationAngle;
	private CleanAperture cleanAperture;
	private ColorPrimaries colorPrimaries;
	private ColorSpace transferCharacteristics;
	private ColorMatrix colorMatrix;
	private ColorRange2 colorRange;
	private String colorGamma;

	VideoStreamImpl(VideoStreamBuilder builder) {
		super(builder, MediaType.VIDEO);
		frameRate = builder.getFrameRate();
		// Runs after super, which converted duration and start time only when the builder had a
		// time base, so times stay unconverted when the frame rate supplies it.
		if (frameRate != null && getTimeBase() == null) {
			timeBase = frameRate.getTimeBase();
		}
		avgFrameRate = builder.getAvgFrameRate();
		fixedFrameRate = builder.isFixedFrameRate();
		width = builder.getWidth();
		height = builder.getHeight();
		// An unset pixel aspect ratio becomes 1:1, so the display getters have one to read.
		pixelAspectRatio = builder.getPixelAspectRatio() != null ? builder.getPixelAspectRatio() : AspectRatio.of(1, 1);
		pixelFormat = builder.getPixelFormat();
		fieldOrder = builder.getFieldOrderCode();
		if (builder.timestamps != null) {
			// Copied so that later changes to the builder's array do not alter this stream.
			timestamps = Arrays.copyOf(builder.getTimestamps(), builder.getTimestamps().length);
		}
		rotationAngle = builder.getRotationAngle();
		cleanAperture = builder.getCleanAperture();
		colorPrimaries = builder.getColorPrimaries();
		transferCharacteristics = builder.getTransferCharacteristics();
		colorMatrix = builder.getColorMatrix();
		colorRange = builder.getColorRange();
		colorGamma = builder.getColorGamma();
		// Called last, once every field and the fallback time base are in place.
		validate();
	}

	@Override
	protected void validate() {
		super.validate();
		// Satisfied by the builder's time base or by the frame rate's.
		checkArgument(timeBase != null, "No timeBase set!");
		checkArgument(width > 0, "Illegal width: %s", width);
		checkArgument(height > 0, "Illegal height: %s", height);
		// The bounds are inclusive, so both -360 and 360 pass.
		checkArgument(rotationAngle >= -360 && rotationAngle <= 360, "Illegal rotationAngle: %s", rotationAngle);
	}

	@Override
	public VideoCodec getCodec() {
		// The codec must be a VideoCodec or null, otherwise this cast throws ClassCastException;
		// getCodecType goes through it.
		return (VideoCodec) super.getCodecType();
	}

	@Override
	public Codec2 getCodecType() {
		return getCodec();
	}

	@Override
	public FrameRate getFrameRate() {
		return frameRate;
	}

	@Override
	public FrameRate getAvgFrameRate() {
		return avgFrameRate;
	}

	@Override
	public boolean isFixedFrameRate() {
		return fixedFrameRate;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public Resolution getFrameSize() {
		return Resolution.of(width, height);
	}

	@Override
	public int getDisplayWidth() {
		// Starts from the clean aperture width cut to an int, or from the stored width. Only a
		// ratio wider than tall stretches it: width 720 with 4:3 gives 720 * 4 / 3 = 960, while
		// 1:1 leaves it unchanged.
		int displayWidth = cleanAperture != null ? (int) cleanAperture.getWidth() : getWidth();
		if (pixelAspectRatio.getNumerator() > pixelAspectRatio.getDenominator()) {
			return pixelAspectRatio != null ? displayWidth * pixelAspectRatio.getNumerator() / pixelAspectRatio.getDenominator() : displayWidth;
		}
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		// Mirrors getDisplayWidth: only a ratio taller than wide grows the height, so 480 with 8:9
		// gives 480 * 9 / 8 = 540; integer division drops any remainder.
		int displayHeight = cleanAperture != null ? (int) cleanAperture.getHeight() : getHeight();
		if (pixelAspectRatio.getDenominator() > pixelAspectRatio.getNumerator()) {
			return pixelAspectRatio != null ? displayHeight * pixelAspectRatio.getDenominator() / pixelAspectRatio.getNumerator() : displayHeight;
		}
		return displayHeight;
	}

	@Override
	public float getRotationAngle() {
		return rotationAngle;
	}

	@Override
	public Resolution getDisplaySize() {
		// Width and height are scaled independently, and the two conditions exclude each other, so
		// at most one of them grows for a given ratio.
		return Resolution.of(getDisplayWidth(), getDisplayHeight());
	}

	@Override
	public AspectRatio getPixelAspectRatio() {
		return pixelAspectRatio;
	}

	@Override
	public AspectRatio getStorageAspectRatio() {
		if (width == 0 && height == 0) {
			return null;
		}
		// Built from the coded size, for example 1920 and 1080.
		return AspectRatio.of(width, height);
	}

	@Override
	public AspectRatio getDisplayAspectRatio() {
		int displayWidth = getDisplayWidth();
		int displayHeight = getDisplayHeight();
		if (displayWidth == 0 && displayHeight == 0) {
			return null;
		}
		// Uses the derived display size, for example 960 by 480 from the 4:3 case above.
		return AspectRatio.of(displayWidth, displayHeight);
	}

	@Override
	public PixelFormat getPixelFormat() {
		return pixelFormat;
	}

	@Override
	public boolean isInterlaced() {
		// True only when a field code is set and it is interlaced.
		return fieldOrder != null && fieldOrder.isInterlaced();
	}

	@Override
	public ScanType getScanType() {
		// Derived from the stored ScanOrder on each call rather than stored itself.
		return ScanType.fromFieldOrder(fieldOrder);
	}

	@Override
	public ScanOrder getFieldOrder() {
		return fieldOrder;
	}

	@Override
	public long[] getKeyFrameTimestamps() {
		return timestamps;
	}

	@Override
	public ColorPrimaries getColorPrimaries() {
		return colorPrimaries;
	}

	@Override
	public ColorSpace getColorTransfer() {
		return transferCharacteristics;
	}

	@Override
	public ColorMatrix getColorMatrix() {
		return colorMatrix;
	}

	@Override
	public ColorRange2 getColorRange() {
		return colorRange;
	}

	@Override
	public String getDescription() {
		// Returns the builder's colorGamma text.
		return colorGamma;
	}

	@Override
	public CleanAperture getCleanAperture() {
		return cleanAperture;
	}

	@Override
	public String toString() {
		// avgFrameRate, the key-frame timestamps and colorGamma are left out of this text.
		return "VideoStream[" + describeFields()
			+ ", frameRate=" + frameRate
			+ ", hasFixedFrameRate=" + fixedFrameRate
			+ ", width=" + width
			+ ", height=" + height
			+ ", pixelAspectRatio=" + pixelAspectRatio
			+ ", pixelFormat=" + pixelFormat
			+ ", fieldOrder=" + fieldOrder
			+ ", colorPrimaries=" + colorPrimaries
			+ ", transferCharacteristics=" + transferCharacteristics
			+ ", colorMatrix=" + colorMatrix
			+ ", colorRange=" + colorRange
			+ ", rotationAngle=" + rotationAngle
			+ ", cleanAperture=" + cleanAperture
			+ "]";
	}

}
