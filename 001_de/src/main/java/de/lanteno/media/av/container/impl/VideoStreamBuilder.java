package de.lanteno.media.av.container.impl;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

import java.util.Arrays;

/**
 * Video stream builder.
 */
public class VideoStreamBuilder extends BaseStreamBuilder {

	/**
	 * The class extends the raw BaseStreamBuilder, so inherited setters return BaseStreamBuilder.
	 * A chain that calls a video setter after one of them needs a cast.
	 */
	private FrameRate frameRate;
	private FrameRate avgFrameRate;
	private boolean fixedFrameRate;
	private int width;
	private int height;
	private AspectRatio pixelAspectRatio;
	private PixelFormat pixelFormat;
	private ScanOrder fieldOrderCode;
	/**
	 * Package-private so VideoStreamImpl can test it for null.
	 */
	long[] timestamps;
	private float rotationAngle;
	private CleanAperture cleanAperture;
	private ColorPrimaries colorPrimaries;
	private ColorSpace transferCharacteristics;
	private ColorMatrix colorMatrix;
	private ColorRange2 colorRange;
	private String colorGamma;

	public VideoStream buildVideoStream() {
		return new VideoStreamImpl(this);
	}

	/**
	 * Throws IllegalArgumentException for anything but a VideoStream, null included. It calls
	 * super.fromStream because this class overrides fromStream to come back here, and a plain call
	 * would recurse. avgFrameRate and colorGamma keep the builder's current values.
	 */
	public VideoStreamBuilder fromVideoStream(Stream2 stream) {
		checkArgument(stream instanceof VideoStream);
		super.fromStream(stream);
		VideoStream stream2 = (VideoStream) stream;
		frameRate = stream2.getFrameRate();
		fixedFrameRate = stream2.isFixedFrameRate();
		width = stream2.getWidth();
		height = stream2.getHeight();
		pixelAspectRatio = stream2.getPixelAspectRatio();
		pixelFormat = stream2.getPixelFormat();
		fieldOrderCode = stream2.getFieldOrder();
		// The array is copied so the source and this builder do not share changes. When the source
		// has none, timestamps keeps any earlier value.
		if (stream2.getKeyFrameTimestamps() != null) {
			timestamps = Arrays.copyOf(stream2.getKeyFrameTimestamps(), stream2.getKeyFrameTimestamps().length);
		}
		rotationAngle = stream2.getRotationAngle();
		cleanAperture = stream2.getCleanAperture();
		colorPrimaries = stream2.getColorPrimaries();
		transferCharacteristics = stream2.getColorTransfer();
		colorMatrix = stream2.getColorMatrix();
		colorRange = stream2.getColorRange();
		return this;
	}

	/**
	 * @return the frameRate
	 */
	public FrameRate getFrameRate() {
		return frameRate;
	}

	/**
	 * @param frameRate the frameRate to set
	 */
	public VideoStreamBuilder setFrameRate(FrameRate frameRate) {
		this.frameRate = frameRate;
		return this;
	}

	/**
	 * @return the avgFrameRate
	 */
	public FrameRate getAvgFrameRate() {
		return avgFrameRate;
	}

	/**
	 * @param avgFrameRate the avgFrameRate to set
	 */
	public VideoStreamBuilder setAvgFrameRate(FrameRate avgFrameRate) {
		this.avgFrameRate = avgFrameRate;
		return this;
	}

	/**
	 * @return the hasFixedFrameRate
	 */
	public boolean isFixedFrameRate() {
		return fixedFrameRate;
	}

	/**
	 * @param fixedFrameRate the fixedFrameRate to set
	 */
	public VideoStreamBuilder setFixedFrameRate(boolean fixedFrameRate) {
		this.fixedFrameRate = fixedFrameRate;
		return this;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public VideoStreamBuilder setWidth(int width) {
		this.width = width;
		return this;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public VideoStreamBuilder setHeight(int height) {
		this.height = height;
		return this;
	}

	/**
	 * Takes the picture size that the stream's parameter set (e.g. an H.264 SPS) describes.
	 */
	public VideoStreamBuilder setParameterSetInfo(Dimension2 size) {
		this.width = size.getWidth();
		this.height = size.getHeight();
		return this;
	}

	/**
	 * @return the pixelAspectRatio
	 */
	public AspectRatio getPixelAspectRatio() {
		return pixelAspectRatio;
	}

	/**
	 * @param pixelAspectRatio the pixelAspectRatio to set
	 */
	public VideoStreamBuilder setPixelAspectRatio(AspectRatio pixelAspectRatio) {
		this.pixelAspectRatio = pixelAspectRatio;
		return this;
	}

	/**
	 * @return the pixelFormat
	 */
	public PixelFormat getPixelFormat() {
		return pixelFormat;
	}

	/**
	 * @param pixelFormat the pixelFormat to set
	 */
	public VideoStreamBuilder setPixelFormat(PixelFormat pixelFormat) {
		this.pixelFormat = pixelFormat;
		return this;
	}

	/**
	 * @return the fieldOrder
	 */
	public ScanType getFieldOrder() {
		// Only the ScanOrder is stored; the ScanType is derived on each call.
		return ScanType.fromFieldOrder(fieldOrderCode);
	}

	/**
	 * @param fieldOrder the fieldOrder to set
	 */
	public VideoStreamBuilder setFieldOrder(ScanType fieldOrder) {
		// Stored as a ScanOrder, so it replaces any code set by setFieldOrderCode.
		this.fieldOrderCode = ScanOrder.fromScanType(fieldOrder);
		return this;
	}

	/**
	 * @return the fieldOrderCode
	 */
	public ScanOrder getFieldOrderCode() {
		return fieldOrderCode;
	}

	/**
	 * @param fieldOrderCode the fieldOrderCode to set
	 */
	public void setFieldOrderCode(ScanOrder fieldOrderCode) {
		// Returns void, unlike the other setters, so it cannot be chained.
		this.fieldOrderCode = fieldOrderCode;
	}

	/**
	 * @return the timestamps
	 */
	public long[] getTimestamps() {
		return timestamps;
	}

	/**
	 * @param timestamps the timestamps to set
	 */
	public VideoStreamBuilder setTimestamps(long[] timestamps) {
		// Stored without a copy; VideoStreamImpl copies the array when built.
		this.timestamps = timestamps;
		return this;
	}

	/**
	 * @return the rotationAngle
	 */
	public float getRotationAngle() {
		return rotationAngle;
	}

	/**
	 * @param rotationAngle the rotationAngle to set
	 */
	public VideoStreamBuilder setRotationAngle(float rotationAngle) {
		this.rotationAngle = rotationAngle;
		return this;
	}

	/**
	 * @return the cleanAperture
	 */
	public CleanAperture getCleanAperture() {
		return cleanAperture;
	}

	/**
	 * @param cleanAperture the cleanAperture to set
	 */
	public VideoStreamBuilder setCleanAperture(CleanAperture cleanAperture) {
		this.cleanAperture = cleanAperture;
		return this;
	}

	/**
	 * @return the colorPrimaries
	 */
	public ColorPrimaries getColorPrimaries() {
		return colorPrimaries;
	}

	/**
	 * @param colorPrimaries the colorPrimaries to set
	 */
	public VideoStreamBuilder setColorPrimaries(ColorPrimaries colorPrimaries) {
		this.colorPrimaries = colorPrimaries;
		return this;
	}

	/**
	 * @return the transferCharacteristics
	 */
	public ColorSpace getTransferCharacteristics() {
		return transferCharacteristics;
	}

	/**
	 * @param transferCharacteristics the transferCharacteristics to set
	 */
	public VideoStreamBuilder setTransferCharacteristics(ColorSpace transferCharacteristics) {
		this.transferCharacteristics = transferCharacteristics;
		return this;
	}

	/**
	 * @return the colorMatrix
	 */
	public ColorMatrix getColorMatrix() {
		return colorMatrix;
	}

	/**
	 * @param colorMatrix the colorMatrix to set
	 */
	public VideoStreamBuilder setColorMatrix(ColorMatrix colorMatrix) {
		this.colorMatrix = colorMatrix;
		return this;
	}

	/**
	 * @return the colorRange
	 */
	public ColorRange2 getColorRange() {
		return colorRange;
	}

	/**
	 * @param colorRange the colorRange to set
	 */
	public VideoStreamBuilder setColorRange(ColorRange2 colorRange) {
		this.colorRange = colorRange;
		return this;
	}

	/**
	 * @return the colorGamma
	 */
	public String getColorGamma() {
		return colorGamma;
	}

	/**
	 * @param colorGamma the colorGamma to set
	 */
	public VideoStreamBuilder setColorGamma(String colorGamma) {
		this.colorGamma = colorGamma;
		return this;
	}

	@Override
	public Stream2 build() {
		// Builds a VIDEO stream, which validates itself on construction.
		return buildVideoStream();
	}

	@Override
	public BaseStreamBuilder fromStream(Stream2 stream) {
		// Non-video streams are rejected by fromVideoStream.
		return fromVideoStream(stream);
	}
}
