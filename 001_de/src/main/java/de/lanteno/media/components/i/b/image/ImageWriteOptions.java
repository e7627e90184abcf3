package de.lanteno.media.components.i.b.image;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.export.ExportItem;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Export configuration object for the image writer. 
 */
public class ImageWriteOptions extends ExportItem {

  private BiFunction<SourceItem, Integer, RegularFile> itemNamer;

  private Consumer<RegularFile> itemConsumer;

  /**
   * Without a filter, isUseContainerDimension returns true.
   */
  private Dimension2 filter = null;

  private Rotation rotationPolicy = Rotation.KEEP_ORIENTATION;

  private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
  
  /**
   * Passed to the image writer for every saved image. It is independent of rotationPolicy.
   */
  private float rotationAngle = 0.0f;
  
  /**
   * Set the export name generator for this task. 
   * Parameters are the source media item and the export sequence number.
   * @param namer export name generator
   */
  public void setItemNamer(@Nonnull BiFunction<SourceItem, Integer, RegularFile> namer) {
    this.itemNamer = namer;
  }

  /**
   * Package-private, so the namer and consumer are read only from this package. ImageWriter2
   * checks both for null before any marker is handled.
   */
  BiFunction<SourceItem, Integer, RegularFile> getItemNamer() {
    return itemNamer;
  }

  /**
   * Set the callback method to be the consumer of the exported item.
   * @param consumer callback method for items exported by this task
   */
  public void setItemConsumer(@Nonnull Consumer<RegularFile> consumer) {
    this.itemConsumer = consumer;
  }

  Consumer<RegularFile> getItemConsumer() {
    return itemConsumer;
  }
  
  /**
   * Set the filter to be applied to images exported by this task. 
   * @param filter filter to apply to exported images
   */
  public void setFilter(Dimension2 filter) {
    this.filter = filter;
  }

  /**
   * Set the rotation policy. 
   * Default value is {@link Rotation#KEEP_ORIENTATION}.
   */
  public void setRotationPolicy(@Nonnull Rotation rotationPolicy) {
    Preconditions.checkNotNull(rotationPolicy, "rotation policy cannot be null");
    this.rotationPolicy = rotationPolicy;
  }

  /**
   * Set the value indicating whether the image's scale should be kept or not.
   * Default value is {@link ScaleMode#BOXFIT_KEEP_ASPECT_RATIO BOXFIT_KEEP_ASPECT_RATIO}.
   */
  public void setScalingStrategy(@Nonnull ScaleMode scalingStrategy) {
    Preconditions.checkNotNull(scalingStrategy, "scaling strategy cannot be null");
    this.scalingStrategy = scalingStrategy;
  }

  /**
   * @return angle to rotate the image by
   */
  public float getRotationAngle() {
    return rotationAngle;
  }

  /**
   * @param rotationAngle angle to rotate the image by
   */
  public void setRotationAngle(float rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  @Override
  protected boolean hasDefault() {
    // Unlike DefaultOptions, image export reports a default.
    return true;
  }

  @Override
  protected boolean hasSubclip() {
    return false;
  }

  @Override
  protected boolean isUseContainerDimension() {
    // Only a missing filter makes this true. Rotation policy and scaling
    // strategy always hold a non-null value from their defaults or checked setters.
    return filter == null;
  }

  @Override
  protected Dimension2 getKeyFrameDimension() {
    return filter; 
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
