/*
 * Settings for the thumbnail writer: how output items are created and handed on, plus frame size,
 * rotation, scaling and an offset passed to the image writer. They request container data but no
 * key frames. When no explicit format is set, the frame size is taken from the container.
 */
package de.lanteno.media.components.thumbnail;

import com.google.common.base.Preconditions;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.components.ItemSpec;
import de.lanteno.media.components.processing.processors.SettingsBase;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class ThumbnailSettings extends SettingsBase {

    /**
     * Called with the output spec and a running index to create each output item; ThumbnailWriter
     * rejects the run in onStart when it is null.
     */
    private BiFunction<ItemSpec, Integer, MediaItem> itemFactory;
    /**
     * Receives each finished output item; it is also checked in onStart.
     */
    private Consumer<MediaItem> itemConsumer;

    private ImageSizes format = null;
    private OrientationMode rotationPolicy = OrientationMode.KEEP_ORIENTATION;
    private ScalingStrategy scalingStrategy = ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO;
    /**
     * Passed unchanged to the image writer for every thumbnail.
     */
    private float offset = 0.00f;


    public void setItemFactory(@Nonnull final BiFunction<ItemSpec, Integer, MediaItem> callback) {
        this.itemFactory = callback;
    }


    BiFunction<ItemSpec, Integer, MediaItem> getItemFactory() {
        return itemFactory;
    }


    public void setItemConsumer(@Nonnull final Consumer<MediaItem> itemConsumer) {
        this.itemConsumer = itemConsumer;
    }


    Consumer<MediaItem> getItemConsumer() {return this.itemConsumer; }


    public void setFormat(final ImageSizes format) {
        this.format = format;
    }


    /**
     * Defines the rotation mode.
     *
     * @param rotationPolicy the rotation mode of the output image.
     */
    public void setRotationPolicy(@Nonnull final OrientationMode rotationPolicy) {
        // Null is rejected with NullPointerException instead of being stored.
        Preconditions.checkNotNull(rotationPolicy, "rotation policy cannot be null");
        this.rotationPolicy = rotationPolicy;
    }


    public void setScalingStrategy(@Nonnull final ScalingStrategy scalingStrategy) {
        Preconditions.checkNotNull(scalingStrategy, "scaling strategy cannot be null");
        this.scalingStrategy = scalingStrategy;
    }


    public float getOffset() {
        return offset;
    }


    public void setOffset(final float offset) {
        this.offset = offset;
    }


    @Override
    protected boolean needsContainer() {
        return true;
    }


    @Override
    protected boolean needsKeyFrames() {
        return false;
    }


    @Override
    protected boolean isFromContainer() {
        // Example: with no format set this returns true, and the size is taken from the container
        // stream; after setFormat with a value it returns false, and that format is used.
        return format == null;
    }


    @Override
    protected ImageSizes getFormat() {
        return format;
    }


    @Override
    public OrientationMode getRotation() {
        return rotationPolicy;
    }


    @Override
    public ScalingStrategy getScaling() {

        return scalingStrategy;
    }

}
