/*
 * Collects the settings for exporting marker key frames as image files. These are a factory that
 * maps each marker to a target entry, a callback for each written entry, and the thumbnail size,
 * rotation, scaling and scale factor reported through the RenderOptions overrides. Its
 * package-private getters serve ImageExporter, which needs the factory and the callback to be set
 * before a run starts.
 */
package de.lanteno.media.components.export.image;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.sources.RenderOptions;

import jakarta.annotation.Nonnull;

import java.util.function.BiFunction;
import java.util.function.Consumer;

public class ImageExportOptions extends RenderOptions {

	/**
	 * Receives a SourceItem built for one marker and a running index counting from 0, and returns
	 * the entry that the image is written to.
	 */
	private BiFunction<SourceItem, Integer, Entry> itemFactory;
	private Consumer<Entry> itemCallback;

	/**
	 * Null by default, and while it is null skipsThumbnail reports true.
	 */
	private Dimension2 thumbnailSize = null;
	private Rotation rotationPolicy = Rotation.KEEP_ORIENTATION;
	private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
	/**
	 * Passed unchanged by ImageExporter as the third argument of writeImageWithQuality; it stays 0
	 * unless set.
	 */
	private float scaleFactor = 0;

	public void setItemFactory(@Nonnull BiFunction<SourceItem, Integer, Entry> itemFactory) {
		this.itemFactory = itemFactory;
	}

	BiFunction<SourceItem, Integer, Entry> getItemFactory() {
		return itemFactory;
	}

	public void setItemCallback(@Nonnull Consumer<Entry> itemCallback) {
		this.itemCallback = itemCallback;
	}

	Consumer<Entry> getItemCallback() {
		return itemCallback;
	}

	public void setThumbnailSize(Dimension2 thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public void setRotationPolicy(@Nonnull Rotation rotationPolicy) {
		Preconditions.checkNotNull(rotationPolicy, "rotation policy cannot be null");
		this.rotationPolicy = rotationPolicy;
	}

	public void setScalingStrategy(@Nonnull ScaleMode scalingStrategy) {
		Preconditions.checkNotNull(scalingStrategy, "scaling strategy cannot be null");
		this.scalingStrategy = scalingStrategy;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	@Override
	protected boolean includesDefault() {
		return true;
	}

	@Override
	protected boolean includesSubclips() {
		return false;
	}

	@Override
	protected boolean skipsThumbnail() {
		return thumbnailSize == null;
	}

	@Override
	protected Dimension2 getThumbnailSize() {
		return thumbnailSize;
	}

	@Override
	public Rotation getRotationPolicy() {
		return rotationPolicy;
	}
	@Override
	public ScaleMode getScalingStrategy() {
		return scalingStrategy;
	}
}
