/*
 * Holds the indexed record of one media file: the file data that IndexEntry keeps, plus index
 * timestamps and an error flag, a checksum, descriptive fields such as scene, take and rating, and
 * technical fields such as codecs, dimensions, frame rates and timecode. It also holds tag and
 * keyword sets, in and out points, and how the file sits within a multi-file shot. The
 * package-private constructor hands the file data to the superclass, insists the entry type is
 * ITEM, and stores everything else unchanged in final fields that the getters return as they are.
 * describe() extends the superclass text with these fields.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.ContentType2;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Every field is final and assigned once in the constructor, so an instance keeps the same
 * references for its whole life; only objects those references point to, such as the Sets and
 * Dates, can change.
 */
public class MediaItem extends IndexEntry {

  /**
   * A primitive long, so unlike the boxed technical fields below it can never be null, and a size
   * of 0 looks the same as one that was never supplied.
   */
  private final long fileSize;
  /**
   * Null is accepted for each of these Date fields, and nothing here checks their order against
   * fileDataLastIndexed or against each other.
   */
  private final Date technicalMetadataLastIndexed;
  /**
   * Set independently of technicalMetadataLastIndexed; the constructor does not relate the flag to
   * the timestamp, so any combination of the two can be stored.
   */
  private final boolean technicalMetadataHasError;
  private final Date descriptiveMetadataLastIndexed;
  private final Date avFoundationMetadataLastIndexed;
  private final ContentType2 contentType;
  /**
   * Kept as the caller's string with no length or format check; describe() prints it inside single
   * quotes.
   */
  private final String md5;

  // descriptive metadata
  private final String title;
  /**
   * The descriptive strings are stored as given and may be null; describe() wraps each in single
   * quotes, so a null appears as 'null'.
   */
  private final String description;
  private final Rating rating;
  private final String scene;
  private final String shot;
  private final String take;
  private final String angle;
  private final String camera;
  private final String reel;
  /**
   * slate and clipName have getters but do not appear in the describe() text.
   */
  private final String slate;
  private final String clipName;

  // technical metadata
  private final ContainerFormat containerFormat;
  /**
   * Free text stored as passed; describe() quotes it like the descriptive strings.
   */
  private final String encodingSoftOrHardware;
  private final TimeValue duration;
  /**
   * From here on the numeric technical fields are boxed, so null is allowed; code that unboxes a
   * getter result, for example int w = getWidth(), throws NullPointerException when the value is
   * null.
   */
  private final Double containerStartTime;
  /**
   * The timecode and its time base are stored as two separate values, and nothing here checks that
   * they belong together.
   */
  private final Timecode timeCode;
  private final TimeBase timeCodeTimeBase;
  private final Long bitrate;
  private final Integer displayWidth;
  private final Integer displayHeight;
  /**
   * The stored size and the display size are kept as passed; neither pair is derived from the
   * other or from the aspect ratios below.
   */
  private final Integer width;
  private final Integer height;
  /**
   * Both aspect ratios are taken from the caller, not computed from width, height or the display
   * dimensions.
   */
  private final AspectRatio displayAspectRatio;
  private final AspectRatio pixelAspectRatio;
  private final StreamCodec audioCodec;
  private final VideoCodec videoCodec;
  /**
   * frameRate and avgFrameRate are two independent inputs, so they may differ for the same item.
   */
  private final FrameRate frameRate;
  private final FrameRate avgFrameRate;
  /**
   * Filled from the constructor parameter named fieldOrder.
   */
  private final ScanType scanType;
  private final PixelFormat pixelFormat;
  private final Integer audioSampleRate;

  /**
   * The four Set fields keep the exact references passed in, and their getters return those same
   * references, so a change made through any holder is seen by all of them.
   */
  private final Set<MediaItemId> tags;

  private final Set<String> markerTypes;
  /**
   * keywords and categories have getters but are left out of describe().
   */
  private final Set<String> keywords;
  private final Set<String> categories;
  /**
   * Stored independently of inPoint and outPoint; the constructor does not check that the flag
   * agrees with whether those values are null.
   */
  private final boolean hasInOrOutSet;
  private final TimeValue inPoint;
  private final TimeValue outPoint;
  private final TimeValue displayFrameTimecode;
  /**
   * Supplied by the caller, not worked out here by comparing the descriptive fields above with any
   * defaults.
   */
  private final boolean descriptiveMetadataIsAtDefaultValues;

  /**
   * File format of the container.
   */
  private final MediaFormat containerType;

  /**
   * Optional: identifier of the shot within the container
   */
  private final String containerShotName;

  /**
   * Relation of this file to other files that belong to a shot.
   */
  private final EssenceRole containerRole;
  /**
   * Whether this Media Item can be imported into Final Cut Pro X without transcoding
   */
  private final boolean fcpxCompatible;

  /**
   * Whether the shot to which this MediaItem belongs is spanned over more files
   */
  private final boolean containerShotSpanned;

  /** Whether the proxy of the shot to which this MediaItem belongs is spanned over more files */
  private final boolean containerProxySpanned;

  /**
   * Package-private, so items are built only from inside this package. It forwards the file-level
   * arguments to IndexEntry, lets the existing check reject non-ITEM types, then assigns each
   * remaining argument to its field one to one with no null checks or conversions.
   */
  MediaItem(final EntryType type, final String volumeId, final String mountPointId, final String name,
        final String relativePath, final String volumeRelativePath, final boolean readableFlag, final boolean writable,
        final Date fileLastModified, final Date fileCreated, final Date fileDataLastIndexed,
        final Map<String, Object> dynamicFields, final long fileSize, final Date technicalMetadataLastIndexed,
      boolean technicalMetadataHasError, final Date descriptiveMetadataLastIndexed,
        final Date avFoundationMetadataLastIndexed, final ContentType2 contentType, final String md5, final String title, final String description,
        final Rating rating, final String scene, final String shot, final String take, final String angle,
        final String camera,
        final String reel, final String slate, final String clipName, final ContainerFormat containerFormat, final String encodingSoftOrHardware,
        final TimeValue duration, final Double containerStartTime, final Timecode timeCode,
        final TimeBase timeCodeTimeBase, final Long bitrate, final Integer displayWidth,
        final Integer displayHeight,
        final Integer width, final Integer height, final AspectRatio displayAspectRatio,
        final AspectRatio pixelAspectRatio,
        final StreamCodec audioCodec, final VideoCodec videoCodec, final FrameRate frameRate,
        final FrameRate avgFrameRate, final ScanType fieldOrder, final PixelFormat pixelFormat,
        final Integer audioSampleRate, final Set<MediaItemId> tags, final Set<String> markerTypes,
        final Set<String> keywords, final Set<String> categories,
      final boolean hasInOrOutSet, final TimeValue inPoint, final TimeValue outPoint,
      final TimeValue displayFrameTimecode, final boolean descriptiveMetadataIsAtDefaultValues,
                    final MediaFormat containerType, final String containerShotName,
                    final EssenceRole containerRole, final boolean fcpxCompatible,
                    final boolean containerShotSpanned, final boolean containerProxySpanned) {
    // volumeRelativePath is passed as the superclass's second argument, ahead of volumeId, which
    // differs from this constructor's own parameter order; keep the two lists matched when either
    // changes.
    super(type, volumeRelativePath, volumeId, mountPointId, name, relativePath, readableFlag, writable,
        fileLastModified, fileCreated, fileDataLastIndexed, dynamicFields);
    // This must run after super, because getType() reads state the superclass stored. Any type
    // other than EntryType.ITEM throws IllegalArgumentException.
    Preconditions.checkArgument(getType() == EntryType.ITEM, "Type must be item");

    // Assignments follow the parameter order; apart from the type, no argument is validated, so
    // nulls go straight into the fields.
    this.fileSize = fileSize;
    this.technicalMetadataLastIndexed = technicalMetadataLastIndexed;
    this.technicalMetadataHasError = technicalMetadataHasError;
    this.descriptiveMetadataLastIndexed = descriptiveMetadataLastIndexed;
    this.avFoundationMetadataLastIndexed = avFoundationMetadataLastIndexed;
    this.contentType = contentType;
    this.md5 = md5;
    this.title = title;
    this.description = description;
    this.rating = rating;
    this.scene = scene;
    this.shot = shot;
    this.take = take;
    this.angle = angle;
    this.camera = camera;
    this.reel = reel;
    this.slate = slate;
    this.clipName = clipName;
    this.containerFormat = containerFormat;
    this.encodingSoftOrHardware = encodingSoftOrHardware;
    this.duration = duration;
    this.containerStartTime = containerStartTime;
    this.timeCode = timeCode;
    this.timeCodeTimeBase = timeCodeTimeBase;
    this.bitrate = bitrate;
    this.displayWidth = displayWidth;
    this.displayHeight = displayHeight;
    this.width = width;
    this.height = height;
    this.displayAspectRatio = displayAspectRatio;
    this.pixelAspectRatio = pixelAspectRatio;
    this.audioCodec = audioCodec;
    this.videoCodec = videoCodec;
    this.frameRate = frameRate;
    this.avgFrameRate = avgFrameRate;
    this.scanType = fieldOrder;
    this.pixelFormat = pixelFormat;
    this.audioSampleRate = audioSampleRate;
    this.tags = tags;
    this.markerTypes = markerTypes;
    this.keywords = keywords;
    this.categories = categories;
    this.hasInOrOutSet = hasInOrOutSet;
    this.inPoint = inPoint;
    this.outPoint = outPoint;
    this.displayFrameTimecode = displayFrameTimecode;
    this.descriptiveMetadataIsAtDefaultValues = descriptiveMetadataIsAtDefaultValues;
    this.containerType = containerType;
    this.containerShotName = containerShotName;
    this.containerRole = containerRole;
    this.fcpxCompatible = fcpxCompatible;
    this.containerShotSpanned = containerShotSpanned;
    this.containerProxySpanned = containerProxySpanned;
  }

  public long getFileSize() {
    return fileSize;
  }

  public Date getTechnicalMetadataLastIndexed() {
    return technicalMetadataLastIndexed;
  }

  public boolean isTechnicalMetadataHasError() {
    return technicalMetadataHasError;
  }

  public Date getDescriptiveMetadataLastIndexed() {
    return descriptiveMetadataLastIndexed;
  }

  public Date getAvFoundationMetadataLastIndexed() {
    return avFoundationMetadataLastIndexed;
  }

  public ContentType2 getContentType() {
    return contentType;
  }

  public String getMd5() {
    return md5;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public Rating getRating() {
    return rating;
  }

  public String getScene() {
    return scene;
  }

  public String getShot() {
    return shot;
  }

  public String getTake() {
    return take;
  }

  public String getAngle() {
    return angle;
  }

  public String getCamera() {
    return camera;
  }

  public String getReel() {
    return reel;
  }

  public String getSlate() {
    return slate;
  }

  public String getClipName() {
    return clipName;
  }

  public ContainerFormat getContainerFormat() {
    return containerFormat;
  }

  public String getEncodingSoftOrHardware() {
    return encodingSoftOrHardware;
  }

  public TimeValue getDuration() {
    return duration;
  }

  /**
   * Returns null when no start time was supplied, so callers needing a primitive double must check
   * first.
   */
  public Double getContainerStartTime() {
    return containerStartTime;
  }

  public Timecode getTimeCode() {
    return timeCode;
  }

  public TimeBase getTimeCodeTimeBase() {
    return timeCodeTimeBase;
  }

  /**
   * Null when the bitrate is unknown; auto-unboxing it into a long would throw
   * NullPointerException.
   */
  public Long getBitrate() {
    return bitrate;
  }

  public Integer getDisplayWidth() {
    return displayWidth;
  }

  public Integer getDisplayHeight() {
    return displayHeight;
  }

  public Integer getWidth() {
    return width;
  }

  public Integer getHeight() {
    return height;
  }

  public AspectRatio getDisplayAspectRatio() {
    return displayAspectRatio;
  }

  public AspectRatio getPixelAspectRatio() {
    return pixelAspectRatio;
  }

  public StreamCodec getAudioCodec() {
    return audioCodec;
  }

  public VideoCodec getVideoCodec() {
    return videoCodec;
  }

  public FrameRate getFrameRate() {
    return frameRate;
  }

  public FrameRate getAvgFrameRate() {
    return avgFrameRate;
  }

  public ScanType getScanType() {
    return scanType;
  }

  public PixelFormat getPixelFormat() {
    return pixelFormat;
  }

  public Integer getAudioSampleRate() {
    return audioSampleRate;
  }

  /**
   * Returns the same Set instance the constructor received, not a copy.
   */
  public Set<MediaItemId> getTags() {
    return tags;
  }

  public Set<String> getMarkerTypes() {
    return markerTypes;
  }

  public Set<String> getKeywords() {
    return keywords;
  }

  public Set<String> getCategories() {
    return categories;
  }

  /**
   * Reports only the stored flag and does not look at whether getInPoint() or getOutPoint() is
   * null.
   */
  public boolean isHasInOrOutSet() {
    return hasInOrOutSet;
  }

  public TimeValue getInPoint() {
    return inPoint;
  }

  public TimeValue getOutPoint() {
    return outPoint;
  }

  public TimeValue getDisplayFrameTimecode() {
    return displayFrameTimecode;
  }

  public boolean isDescriptiveMetadataIsAtDefaultValues() {
    return descriptiveMetadataIsAtDefaultValues;
  }

  public MediaFormat getContainerType() {
    return containerType;
  }

  public String getContainerShotName() {
    return containerShotName;
  }

  public EssenceRole getContainerRole() {
    return containerRole;
  }

  public boolean isFcpxCompatible() {
    return fcpxCompatible;
  }

  public boolean isContainerShotSpanned() {
    return containerShotSpanned;
  }

  public boolean isContainerProxySpanned() {
    return containerProxySpanned;
  }

  /**
   * Builds on the superclass text: it drops that text's last character, appends a ", name=value"
   * pair for most of this class's fields, and closes with '}'. String fields appear in single
   * quotes, while other values use their own toString through StringBuilder.append.
   */
  @Override
  public String describe() {
    String s = super.describe();
    // If the superclass text ends with '}', for example X{a=1}, this leaves X{a=1 so the pairs
    // land inside the braces. An empty superclass string would make substring throw
    // StringIndexOutOfBoundsException.
    StringBuilder sb = new StringBuilder(s.substring(0, s.length() - 1));
    sb.append(", fileSize=").append(fileSize);
    sb.append(", technicalMetadataLastIndexed=").append(technicalMetadataLastIndexed);
    sb.append(", technicalMetadataHasError=").append(technicalMetadataHasError);
    sb.append(", descriptiveMetadataLastIndexed=").append(descriptiveMetadataLastIndexed);
    sb.append(", avFoundationMetadataLastIndexed=").append(avFoundationMetadataLastIndexed);
    sb.append(", contentType=").append(contentType);
    sb.append(", md5='").append(md5).append('\'');
    sb.append(", title='").append(title).append('\'');
    sb.append(", description='").append(description).append('\'');
    sb.append(", rating=").append(rating);
    sb.append(", scene='").append(scene).append('\'');
    sb.append(", shot='").append(shot).append('\'');
    sb.append(", take='").append(take).append('\'');
    sb.append(", angle='").append(angle).append('\'');
    sb.append(", camera='").append(camera).append('\'');
    sb.append(", reel='").append(reel).append('\'');
    sb.append(", containerFormat=").append(containerFormat);
    sb.append(", encodingSoftOrHardware='").append(encodingSoftOrHardware).append('\'');
    sb.append(", duration=").append(duration);
    sb.append(", containerStartTime=").append(containerStartTime);
    sb.append(", timeCode=").append(timeCode);
    sb.append(", timeCodeTimeBase=").append(timeCodeTimeBase);
    sb.append(", bitrate=").append(bitrate);
    sb.append(", displayWidth=").append(displayWidth);
    sb.append(", displayHeight=").append(displayHeight);
    sb.append(", width=").append(width);
    sb.append(", height=").append(height);
    sb.append(", displayAspectRatio=").append(displayAspectRatio);
    sb.append(", pixelAspectRatio=").append(pixelAspectRatio);
    sb.append(", audioCodec=").append(audioCodec);
    sb.append(", videoCodec=").append(videoCodec);
    sb.append(", frameRate=").append(frameRate);
    sb.append(", avgFrameRate=").append(avgFrameRate);
    sb.append(", scanType=").append(scanType);
    sb.append(", pixelFormat=").append(pixelFormat);
    sb.append(", audioSampleRate=").append(audioSampleRate);
    sb.append(", tags=").append(tags);
    sb.append(", markerTypes=").append(markerTypes);
    sb.append(", hasInOrOutSet=").append(hasInOrOutSet);
    sb.append(", inPoint=").append(inPoint);
    sb.append(", outPoint=").append(outPoint);
    sb.append(", displayFrameTimecode=").append(displayFrameTimecode);
    sb.append(", descriptiveMetadataIsAtDefaultValues=").append(descriptiveMetadataIsAtDefaultValues);
    sb.append(", containerType=").append(containerType);
    sb.append(", containerShotName='").append(containerShotName).append('\'');
    sb.append(", containerRole=").append(containerRole);
    sb.append(", fcpxCompatible=").append(fcpxCompatible);
    sb.append(", containerShotSpanned=").append(containerShotSpanned);
    sb.append(", containerProxySpanned=").append(containerProxySpanned);
    // Restores the closing brace removed from the superclass text above.
    sb.append('}');
    return sb.toString();
  }
}
