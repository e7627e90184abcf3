/*
 * Describes a video format resource: id, name, frame duration, scan type, frame size and pixel
 * aspect, all held in final fields. The factories fill unknown values with a placeholder name,
 * null timing and zero sizes, zeros that the codec treats as unset. The static helpers convert
 * between field order text and scan types, and equalsFormat compares formats by their picture
 * properties only.
 */
package de.lanteno.apple.fcpxml;

import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.time.TimeValue;

public class VideoFormat implements Identifiable {

  private final String id;
  private final String name;
  private final TimeValue frameDuration;
  private final ScanType scanType;
  private final int width;
  private final int height;
  private final int paspV;
  private final int paspH;

  private static final String UNDEFINED_NAME = "FFVideoFormatRateUndefined";

  /**
   * The seventh argument is stored as paspV and the eighth as paspH, the order in which readFormat
   * passes them.
   */
  public VideoFormat(String id, String name, TimeValue frameDuration, ScanType scanType, int width, int height,
                     int horizontalSquarePixelCount, int verticalSquarePixelCount) {
    this.id = id;
    this.frameDuration = frameDuration;
    this.scanType = scanType;
    this.width = width;
    this.height = height;
    this.paspV = horizontalSquarePixelCount;
    this.paspH = verticalSquarePixelCount;

    this.name = name;
  }

  /**
   * The zero size and pixel aspect are all left out when the codec writes this format, and with
   * the null frame duration isDefault is true.
   */
  public static VideoFormat ofId(String id) {
    return new VideoFormat(id, UNDEFINED_NAME, null, null, 0, 0, 0, 0);
  }

  public static VideoFormat ofSize(String id, int width, int height) {
    return new VideoFormat(id, UNDEFINED_NAME, null, null, width, height, 0, 0);
  }

  /////////////////////// Properties ///////////////////////

  @Override
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public TimeValue getFrameDuration() {
    return frameDuration;
  }

  public ScanType getFieldOrder() {
    return scanType;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getPaspV() {
    return paspV;
  }

  public int getPaspH() {
    return paspH;
  }


  /**
   * A format without frame size and frame duration, as written for audio-only assets.
   */
  public boolean isDefault() {
    return width <= 0 && height <= 0 && frameDuration == null;
  }

  /////////////////////// object ///////////////////////

  public boolean equalsFormat(VideoFormat that) {

    // id and name are not compared, so resources with different ids but the same picture settings
    // are equal here; that must be non-null.
    if (height != that.height) return false;
    if (paspH != that.paspH) return false;
    if (paspV != that.paspV) return false;
    if (width != that.width) return false;
    // Scan types are compared by reference.
    if (scanType != that.scanType) return false;
    if (frameDuration != null ? !frameDuration.equals(that.frameDuration) : that.frameDuration != null)
      return false;

    return true;
  }

  /////////////////////// static helpers ///////////////////////

  public static String formatFieldOrder(ScanType scanType) {
    // Any other value, null included, gives "progressive".
    if (scanType == ScanType.INTERLACED_TOP_FIELD_FIRST) {
      return "upper first";
    } else if (scanType == ScanType.INTERLACED_BOTTOM_FIELD_FIRST) {
      return "lower first";
    }
    return "progressive";
  }

  /**
   * Inverse of formatFieldOrder. Case and surrounding whitespace are ignored, and any other text
   * throws IllegalStateException. A null argument throws NullPointerException.
   */
  public static ScanType parseFieldOrder(String fieldOrder) {
    ScanType scanType;
    switch (fieldOrder.toLowerCase().trim()) {
      case "upper first":
        scanType = ScanType.INTERLACED_TOP_FIELD_FIRST;
        break;
      case "lower first":
        scanType = ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
        break;
      case "progressive":
        scanType = ScanType.PROGRESSIVE;
        break;
      default:
        throw new IllegalStateException("cannot parse scan type from " + fieldOrder);
    }
    return scanType;
  }
}
