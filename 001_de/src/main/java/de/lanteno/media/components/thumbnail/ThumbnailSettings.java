/*
 * Immutable snapshot of thumbnail and comparison options taken from a ThumbnailSettingsBuilder,
 * plus helpers that derive file locations inside the report folder. Thumbnails are placed under
 * report/thumb as <nine-digit millis>_<camera>.jpg, and difference images under report/diff as
 * <five-digit camera>.png. The URI helpers join the containing folder's path and the file name. A
 * report folder is required and is checked after all fields have been copied.
 */
package de.lanteno.media.components.thumbnail;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailSettings {

  private final IoSource source;
  private final IoSource target;
  private final TimeValue offset;
  private final TimeValue interval;
  private final boolean forceRebuild;
  /**
   * This object's own list, filled by copying the builder's elements, so later changes to the
   * builder's list do not reach it.
   */
  private final List<ThumbnailFilter> filters = new ArrayList<>();
  private final Folder reportFolder;
  private final boolean differences;
  private final boolean psnr;
  private final boolean overwrite;
  private final boolean cache;
  private final boolean thumbnails;
  private final double threshold;
  private final Resolution size;

  ThumbnailSettings(ThumbnailSettingsBuilder builder) {
    this.filters.addAll(builder.getFilters());
    this.source = builder.getSource();
    this.target = builder.getTarget();
    this.offset = builder.getOffset();
    this.interval = builder.getInterval();
    this.forceRebuild = builder.isForceRebuild();
    this.differences = builder.isDifferences();
    this.psnr = builder.isComputePsnr();
    this.reportFolder = builder.getReportFolder();
    // Reads the builder's package-visible field directly; it holds the same value as
    // isOverwrite().
    this.overwrite = builder.overwrite;
    this.cache = builder.isCache();
    this.thumbnails = builder.isThumbnails();
    this.threshold = builder.getThreshold();
    this.size = builder.getSize();

    // Runs after all the assignments, so a missing report folder throws NullPointerException with
    // the message "Report folder required".
    Preconditions.checkNotNull(this.reportFolder, "Report folder required");
  }

  public IoSource getSource() {
    return source;
  }

  public IoSource getTarget() {
    return target;
  }

  public TimeValue getOffset() {
    return offset;
  }

  public TimeValue getInterval() {
    return interval;
  }

  public boolean isDifferences() {
    return differences;
  }

  public boolean isComputePsnr() {
    return psnr;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public boolean isCache() {
    return cache;
  }

  public boolean isThumbnails() {
    return thumbnails;
  }

  public double getThreshold() {
    return threshold;
  }

  public boolean isForceRebuild() {
    return forceRebuild;
  }

  public Folder getReportFolder() {

    return reportFolder;
  }

  public List<ThumbnailFilter> getFilters() {
    // Returns a fresh copy on each call, so callers cannot modify the stored filter list.
    return new ArrayList<>(this.filters);
  }

  public Resolution getSize() {
    return size;
  }

  public URI thumbnailUri(int cameraId, TimeValue timeValue) {

    RegularFile thumbnailFile = thumbnailFile(cameraId, timeValue);
    try {
      // Joins the folder path and file name with '/' as given; a path that is not valid URI
      // syntax, such as one containing spaces, ends in IllegalStateException.
      return new URI(thumbnailFile.getContainingFolder().getPath() + "/" + thumbnailFile.getName());
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Invalid uri created", e);
    }
  }

  public RegularFile thumbnailFile(int cameraId, TimeValue timeValue) {
    // Formats the time in milliseconds to exactly nine digits without grouping; for example 1500
    // ms with camera 2 gives 000001500_2.jpg. A value with more than nine digits keeps only its
    // lowest nine.
    NumberFormat fileNameFormat = NumberFormat.getIntegerInstance();
    fileNameFormat.setMinimumIntegerDigits(9);
    fileNameFormat.setMaximumIntegerDigits(9);
    fileNameFormat.setGroupingUsed(false);
    return this.thumbFolder().resolveFile(fileNameFormat.format(timeValue.toMillis()) + "_" + cameraId + ".jpg");
  }

  public RegularFile diffFile(int camId) {
    // Pads the camera id to five digits, so 7 gives 00007.png; longer ids keep only their lowest
    // five digits.
    NumberFormat fileNameFormat = NumberFormat.getIntegerInstance();
    fileNameFormat.setMinimumIntegerDigits(5);
    fileNameFormat.setMaximumIntegerDigits(5);
    fileNameFormat.setGroupingUsed(false);
    return this.diffFolder().resolveFile(fileNameFormat.format(camId) + ".png");
  }

  public URI diffUri(int camId) {
    RegularFile diffFile = this.diffFile(camId);
    try {
      return new URI(diffFile.getContainingFolder().getPath() + "/" + diffFile.getName());
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Invalid uri created", e);
    }
  }

  /**
   * Derived from the report folder on every call, so the thumbnail and diff helpers always follow
   * the stored report folder.
   */
  public Folder thumbFolder() {
    return this.getReportFolder().resolveFolder("thumb");
  }

  public Folder diffFolder() {
    return this.getReportFolder().resolveFolder("diff");
  }

  /**
   * Source and target are fixed here, and every other option starts from
   * ThumbnailSettingsBuilder's defaults.
   */
  public static ThumbnailSettingsBuilder builder(IoSource source, IoSource target) {
    return new ThumbnailSettingsBuilder(source, target);
  }
}
