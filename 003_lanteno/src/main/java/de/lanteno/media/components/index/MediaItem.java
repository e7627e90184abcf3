/*
 * Holds a snapshot of one indexed media file in final fields: file-system facts passed up to
 * MediaRecord, plus file details, descriptive fields, audio and video properties, markers and
 * container information kept here. The package-private constructor rejects any record whose kind
 * is not ITEM, then stores each remaining argument as given. The getters hand those values back
 * unchanged, and toDescriptiveString extends the parent's description with them. Apart from the
 * kind check, nothing is computed or validated here.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.MimeType;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.EssenceRole;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class MediaItem extends MediaRecord {

  /**
   * A primitive long, so unlike the boxed numeric fields below it always has a value. Zero is
   * stored as given.
   */
  private final long fileSize;

  /**
   * Kept only in this class. The constructor does not forward it to MediaRecord, unlike
   * creationDate, lastModified and lastAccessed.
   */
  private final Date fileRecorded;

  /**
   * The three index timestamps are independent of each other and are taken unchecked, so any of
   * them can be null.
   */
  private final Date technicalMetadataLastIndexed;

  /**
   * Stored next to technicalMetadataLastIndexed but never checked against it. It is exposed as
   * hasTechnicalMetadataError.
   */
  private final boolean technicalMetadataHasError;

  private final Date descriptiveMetadataLastIndexed;

  private final Date avFoundationMetadataLastIndexed;

  private final MimeType contentType;

  /**
   * An unchecked string; no format or length is enforced here.
   */
  private final String md5;

  private final String title;

  private final String description;

  private final Rating rating;

  private final String scene;

  private final String shot;

  private final String take;

  private final String angle;

  private final String camera;

  private final String reel;

  private final String productionName;

  private final String sequenceName;

  private final ContainerFormat containerFormat;

  private final String encodingSoftOrHardware;

  /**
   * A RationalTime, while containerStartTime is a boxed Double, so the two hold time in different
   * types and must be converted before they are compared.
   */
  private final RationalTime duration;

  private final Double containerStartTime;

  private final Timecode timeCode;

  private final TimeBase timeCodeTimeBase;

  /**
   * The boxed numeric fields from here on can hold null. Unboxing a null one into a primitive
   * throws NullPointerException, so callers must check first.
   */
  private final Long bitrate;

  /**
   * Display size and stored width and height are kept as separate pairs. Nothing here derives one
   * pair from the other or from the aspect ratios.
   */
  private final Integer displayWidth;

  private final Integer displayHeight;

  private final Integer width;

  private final Integer height;

  private final AspectRatio displayAspectRatio;

  private final AspectRatio pixelAspectRatio;

  private final AudioCodec audioCodec;

  private final VideoCodec videoCodec;

  private final FrameRate frameRate;

  /**
   * Independent of frameRate; no code here ties the two together or to vfrHeuristics.
   */
  private final FrameRate avgFrameRate;

  private final ScanType scanType;

  private final PixelFormat pixelFormat;

  private final Integer audioSampleRate;

  /**
   * This set and the ones below are stored without copying. Changes made through the caller's set
   * show up in the getters and in toDescriptiveString.
   */
  private final Set<MediaItemId> tags;

  private final Set<String> containerKeywords;

  private final Set<String> markerTypes;

  private final Set<String> markerLabels;

  private final Set<String> markerNotes;

  /**
   * Not derived from inPoint or outPoint, so the caller must keep the three consistent.
   */
  private final boolean hasInOrOutSet;

  private final RationalTime inPoint;

  private final RationalTime outPoint;

  private final RationalTime displayFrameTimecode;

  private final boolean descriptiveMetadataAtDefaultValues;

  private final MediaFormat containerType;

  private final String containerShotName;

  private final EssenceRole containerRole;

  private final boolean fcpxCompatible;

  private final boolean vfrHeuristics;

  private final boolean containerShotSpanned;

  private final boolean containerProxySpanned;

  /**
   * Package-private, so instances are built by code in this package. The parameter order differs
   * from MediaRecord's: name comes before parentPath here, and fileRecorded sits among the
   * parent's dates but is kept in this class.
   */
  MediaItem(EntryType type, String name, String label, String location, String mountPointUuid, String parentPath, boolean isReadOnly, boolean isHidden, Date creationDate, Date lastModified, Date fileRecorded, Date lastAccessed, Map<String, Object> additionalAttributes, long fileSize,
      Date technicalMetadataLastIndexed, boolean technicalMetadataHasError, Date descriptiveMetadataLastIndexed, Date avFoundationMetadataLastIndexed, MimeType contentType, String md5, String title, String description, Rating rating, String scene, String shot, String take, String angle,
      String camera, String reel, String productionName, String sequenceName, ContainerFormat containerFormat, String encodingSoftOrHardware, RationalTime duration, Double containerStartTime, Timecode timeCode, TimeBase timeCodeTimeBase, Long bitrate, Integer displayWidth,
      Integer displayHeight, Integer width, Integer height, AspectRatio displayAspectRatio, AspectRatio pixelAspectRatio, AudioCodec audioCodec, VideoCodec videoCodec, FrameRate frameRate, FrameRate avgFrameRate, ScanType scanType, PixelFormat pixelFormat, Integer audioSampleRate, Set<MediaItemId> tags, Set<String> containerKeywords,
      Set<String> markerTypes, Set<String> markerLabels, Set<String> markerNotes, boolean hasInOrOutSet, RationalTime inPoint, RationalTime outPoint, RationalTime displayFrameTimecode, boolean descriptiveMetadataAtDefaultValues, MediaFormat containerType, String containerShotName,
      EssenceRole containerRole, boolean isFcpxCompatible, boolean isVfrHeuristics, boolean containerShotSpanned, boolean containerProxySpanned) {

    // The arguments are reordered for MediaRecord, which takes parentPath second. Swapping name
    // and parentPath here would silently store the wrong strings without any error.
    super(type, parentPath, name, label, location, mountPointUuid, isReadOnly, isHidden, creationDate, lastModified, lastAccessed, additionalAttributes);

    // Runs after super, so getKind reflects the type that was passed. A kind other than ITEM
    // throws IllegalArgumentException with this message before any field below is set.
    Preconditions.checkArgument(getKind() == EntryType.ITEM, "Type must be item");

    this.fileSize = fileSize;
    this.fileRecorded = fileRecorded;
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
    this.productionName = productionName;
    this.sequenceName = sequenceName;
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
    this.scanType = scanType;
    this.pixelFormat = pixelFormat;
    this.audioSampleRate = audioSampleRate;
    // Assigned by reference; see the tags field.
    this.tags = tags;
    this.containerKeywords = containerKeywords;
    this.markerTypes = markerTypes;
    this.markerLabels = markerLabels;
    this.markerNotes = markerNotes;
    this.hasInOrOutSet = hasInOrOutSet;
    this.inPoint = inPoint;
    this.outPoint = outPoint;
    this.displayFrameTimecode = displayFrameTimecode;
    this.descriptiveMetadataAtDefaultValues = descriptiveMetadataAtDefaultValues;
    this.containerType = containerType;
    this.containerShotName = containerShotName;
    this.containerRole = containerRole;
    // The parameters isFcpxCompatible and isVfrHeuristics map to fields without the "is" prefix.
    this.fcpxCompatible = isFcpxCompatible;
    this.vfrHeuristics = isVfrHeuristics;
    this.containerShotSpanned = containerShotSpanned;
    this.containerProxySpanned = containerProxySpanned;
  }

  public long getFileSize() {
    return fileSize;
  }

  public Date getFileRecorded() {
    return fileRecorded;
  }

  public Date getTechnicalMetadataLastIndexed() {
    return technicalMetadataLastIndexed;
  }

  public boolean hasTechnicalMetadataError() { return technicalMetadataHasError; }

  public Date getDescriptiveMetadataLastIndexed() {
    return descriptiveMetadataLastIndexed;
  }

  public Date getAvFoundationMetadataLastIndexed() {
    return avFoundationMetadataLastIndexed;
  }

  public MimeType getContentType() {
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

  public String getProductionName() {
    return productionName;
  }

  public String getSequenceName() {
    return sequenceName;
  }

  public ContainerFormat getContainerFormat() {
    return containerFormat;
  }

  public String getEncodingSoftOrHardware() {
    return encodingSoftOrHardware;
  }

  public RationalTime getDuration() {
    return duration;
  }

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
   * May return null; assigning the result straight to a long throws NullPointerException.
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

  public AudioCodec getAudioCodec() {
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

  public Set<MediaItemId> getTags() {
    return tags;
  }

  @Nullable
  public Set<String> getContainerKeywords() {
    return containerKeywords;
  }

  public Set<String> getMarkerTypes() {
    return markerTypes;
  }

  public Set<String> getMarkerLabels() { return markerLabels; }

  public Set<String> getMarkerNotes() { return markerNotes; }

  /**
   * Reports only the stored flag; it does not inspect getInPoint or getOutPoint.
   */
  public boolean hasInOrOutSet() {
    return hasInOrOutSet;
  }

  public RationalTime getInPoint() { return inPoint; }

  public RationalTime getOutPoint() { return outPoint; }

  public RationalTime getDisplayFrameTimecode() {
    return displayFrameTimecode;
  }

  public boolean isDescriptiveMetadataAtDefaultValues() {
    return descriptiveMetadataAtDefaultValues;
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

  public boolean isVfrHeuristics() {
    return vfrHeuristics;
  }

  public boolean isContainerShotSpanned() {
    return containerShotSpanned;
  }

  public boolean isContainerProxySpanned() {
    return containerProxySpanned;
  }

  @Override
  public String toDescriptiveString() {
    // The parent string's last character is dropped, and '}' is added after this class's fields. A
    // parent result "X{name='a'}" therefore becomes "X{name='a', fileSize=10, ...,
    // containerProxySpanned=false}". An empty parent string would make substring throw
    // StringIndexOutOfBoundsException.
    String parentString = super.toDescriptiveString();
    // String values are wrapped in single quotes, so a null one prints as 'null'. The output
    // leaves out productionName, sequenceName, markerLabels and markerNotes, and shows the
    // default-values flag under the key descriptiveMetadataIsAtDefaultValues.
    return parentString.substring(0, parentString.length() -1).concat(", fileSize=" + fileSize +
        ", fileRecorded=" + fileRecorded +
        ", technicalMetadataLastIndexed=" + technicalMetadataLastIndexed +
        ", technicalMetadataHasError=" + technicalMetadataHasError +
        ", descriptiveMetadataLastIndexed=" + descriptiveMetadataLastIndexed +
        ", avFoundationMetadataLastIndexed=" + avFoundationMetadataLastIndexed +
        ", contentType=" + contentType +
        ", md5='" + md5 + '\'' +
        ", title='" + title + '\'' +
        ", description='" + description + '\'' +
        ", rating=" + rating +
        ", scene='" + scene + '\'' +
        ", shot='" + shot + '\'' +
        ", take='" + take + '\'' +
        ", angle='" + angle + '\'' +
        ", camera='" + camera + '\'' +
        ", reel='" + reel + '\'' +
        ", containerFormat=" + containerFormat +
        ", encodingSoftOrHardware='" + encodingSoftOrHardware + '\'' +
        ", duration=" + duration +
        ", containerStartTime=" + containerStartTime +
        ", timeCode=" + timeCode +
        ", timeCodeTimeBase=" + timeCodeTimeBase +
        ", bitrate=" + bitrate +
        ", displayWidth=" + displayWidth +
        ", displayHeight=" + displayHeight +
        ", width=" + width +
        ", height=" + height +
        ", displayAspectRatio=" + displayAspectRatio +
        ", pixelAspectRatio=" + pixelAspectRatio +
        ", audioCodec=" + audioCodec +
        ", videoCodec=" + videoCodec +
        ", frameRate=" + frameRate +
        ", avgFrameRate=" + avgFrameRate +
        ", scanType=" + scanType +
        ", pixelFormat=" + pixelFormat +
        ", audioSampleRate=" + audioSampleRate +
        ", tags=" + tags +
        ", containerKeywords=" + containerKeywords +
        ", markerTypes=" + markerTypes +
        ", hasInOrOutSet=" + hasInOrOutSet +
        ", inPoint=" + inPoint +
        ", outPoint=" + outPoint +
        ", displayFrameTimecode=" + displayFrameTimecode +
        ", descriptiveMetadataIsAtDefaultValues=" + descriptiveMetadataAtDefaultValues +
        ", containerType=" + containerType +
        ", containerShotName='" + containerShotName + '\'' +
        ", containerRole=" + containerRole +
        ", fcpxCompatible=" + fcpxCompatible +
        ", vfrHeuristics=" + vfrHeuristics +
        ", containerShotSpanned=" + containerShotSpanned +
        ", containerProxySpanned=" + containerProxySpanned +
    '}');
  }
}
