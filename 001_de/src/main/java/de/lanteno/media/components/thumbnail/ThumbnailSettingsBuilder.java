/*
 * Mutable holder of thumbnail options with defaults, filled by chainable setters and turned into
 * an immutable ThumbnailSettings by build(). ThumbnailSettings reads each value back through the
 * getters, except overwrite, which it reads from the package-visible field. Source and target are
 * set once in the package-private constructor, reached through ThumbnailSettings.builder.
 */
package de.lanteno.media.components.thumbnail;

import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailSettingsBuilder {
  private final IoSource source;
  private final IoSource target;
  /**
   * setFilters replaces this list reference rather than copying it; ThumbnailSettings copies the
   * elements only at build time.
   */
  private List<ThumbnailFilter> filters = new ArrayList<>();
  /**
   * The offset starts at TimeValue.ZERO, while the interval stays null unless it is set.
   */
  private TimeValue offset = TimeValue.ZERO;
  private TimeValue interval = null;
  private boolean forceRebuild = false;
  /**
   * Stays null until setReportFolder is called; without it, build() fails the report folder check
   * in ThumbnailSettings.
   */
  private Folder reportFolder = null;
  private boolean differences;
  private boolean psnr;
  boolean overwrite;
  private boolean cache;
  private boolean thumbnails;
  /**
   * The default thumbnail size of 160 by 90 and threshold of 45.0 apply when their setters are not
   * called; the boolean flags default to false.
   */
  private Resolution size = Resolution.of(160, 90);
  private double threshold = 45.0;

  ThumbnailSettingsBuilder(IoSource source, IoSource target) {
    this.source = source;
    this.target = target;
  }

  public IoSource getSource() {
    return source;
  }

  public IoSource getTarget() {
    return target;
  }

  public List<ThumbnailFilter> getFilters() {
    return filters;
  }

  public TimeValue getOffset() {
    return offset;
  }

  public TimeValue getInterval() {
    return interval;
  }

  public Folder getReportFolder() {
    return reportFolder;
  }

  public Resolution getSize() {
    return size;
  }

  public boolean isForceRebuild() {
    return forceRebuild;
  }

  public boolean isDifferences() {
    return differences;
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

  public ThumbnailSettingsBuilder setFilters(List<ThumbnailFilter> filters) {
    this.filters = filters;
    return this;
  }

  public ThumbnailSettingsBuilder setOffset(TimeValue offset) {
    this.offset = offset;
    return this;
  }

  public ThumbnailSettingsBuilder setInterval(TimeValue interval) {
    this.interval = interval;
    return this;
  }

  public ThumbnailSettingsBuilder setReportFolder(Folder reportFolder) {
    this.reportFolder = reportFolder;
    return this;
  }

  public ThumbnailSettingsBuilder setForceRebuild(boolean forceRebuild) {
    this.forceRebuild = forceRebuild;
    return this;
  }

  public ThumbnailSettingsBuilder setSize(Resolution size) {
    this.size = size;
    return this;
  }

  public ThumbnailSettingsBuilder setDifferences(boolean differences) {
    this.differences = differences;
    return this;
  }

  public ThumbnailSettingsBuilder setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
    return this;
  }

  public ThumbnailSettingsBuilder setCache(boolean cache) {
    this.cache = cache;
    return this;
  }

  public ThumbnailSettingsBuilder setThumbnails(boolean thumbnails) {
    this.thumbnails = thumbnails;
    return this;
  }

  /**
   * Whether the frames of source and target are compared by their PSNR.
   */
  public ThumbnailSettingsBuilder computePsnr(boolean psnr) {
    // Stored in psnr, which ThumbnailSettings reads through isComputePsnr().
    this.psnr = psnr;
    return this;
  }

  public boolean isComputePsnr() {
    return psnr;
  }

  public ThumbnailSettingsBuilder setThreshold(double threshold) {
    this.threshold = threshold;
    return this;
  }

  /**
   * Can be called repeatedly; each call snapshots the current values into a new ThumbnailSettings.
   */
  public ThumbnailSettings build() {
    return new ThumbnailSettings(this);
  }
}
