/*
 * Mutable export options read by AleExporter. frameRate sets the export timebase, the frame-rate
 * filter and the FPS header, videoFormat supplies the VIDEO_FORMAT header, and subclips decides
 * whether a marker document is built.
 */
package de.lanteno.media.components.ale;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.export.ExportItem;

import javax.annotation.Nonnull;

public class ExportSettings extends ExportItem {
	private FrameRate frameRate;
	private boolean markers;
	private VideoFormat videoFormat;
	private boolean subclips;

	public ExportSettings(@Nonnull final FrameRate frameRate, final boolean markers, @Nonnull final VideoFormat videoFormat, final boolean subclips) {
		super();
		this.frameRate = frameRate;
		this.markers = markers;
		this.videoFormat = videoFormat;
		this.subclips = subclips;
	}

	public static ExportSettings defaults() {
		// Defaults to the default frame rate and HD1080, with markers and subclips both off.
		return new ExportSettings(FrameRate.DEFAULT, false, VideoFormat.HD1080, false);
	}

	@Nonnull
	public FrameRate getFrameRate() {
		return this.frameRate;
	}

	public void setFrameRate(@Nonnull final FrameRate frameRate) {
		this.frameRate = frameRate;
	}

	public boolean getMarkers() {
		return this.markers;
	}

	public void setMarkers(final boolean markers) {
		this.markers = markers;
	}

	@Nonnull
	public VideoFormat getVideoFormat() {
		return this.videoFormat;
	}

	public void setVideoFormat(@Nonnull final VideoFormat videoFormat) {
		this.videoFormat = videoFormat;
	}

	public boolean getSubclips() {
		return this.subclips;
	}

	public void setSubclips(final boolean subclips) {
		this.subclips = subclips;
	}

	@Override
	protected boolean hasDefault() {
		return false;
	}

	@Override
	protected boolean hasSubclip() {
		// Reports subclip support exactly as the subclips flag is currently set.
		return this.subclips;
	}
}
