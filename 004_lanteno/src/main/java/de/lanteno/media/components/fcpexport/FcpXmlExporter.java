/*
 * Builds a Final Cut Pro XML project from video and picture records and writes it to the output
 * file. initialize creates the Project and its event folder, and it must run first because every
 * clip is created in that folder. For each record, onRecordAdded, onRecordUpdated or
 * onRecordFocused sets the current record and a ClipBuilder. addClip then turns markers into
 * items, and finishRecord applies clip metadata, keywords and favorites before reset clears the
 * state. The fields currentRecord, clip, hasMetadata and hasTimecode carry state between these
 * calls, and call serializes the finished project.
 */
package de.lanteno.media.components.fcpexport;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.apple.fcp.xml.AudioChannel;
import de.lanteno.apple.fcp.xml.AudioTrack;
import de.lanteno.apple.fcp.xml.ChannelLayout;
import de.lanteno.apple.fcp.xml.ClipBuilder;
import de.lanteno.apple.fcp.xml.ClipFactory;
import de.lanteno.apple.fcp.xml.DefaultItem;
import de.lanteno.apple.fcp.xml.ExportParameter;
import de.lanteno.apple.fcp.xml.FavoriteItem;
import de.lanteno.apple.fcp.xml.Folder;
import de.lanteno.apple.fcp.xml.ItemFlag;
import de.lanteno.apple.fcp.xml.ParameterType;
import de.lanteno.apple.fcp.xml.Project;
import de.lanteno.apple.fcp.xml.SubclipItem;
import de.lanteno.apple.fcp.xml.XmlBuilder;
import de.lanteno.base.VersionInfo;
import de.lanteno.content.FsPath;

import de.lanteno.media.av.AudioChannelLayout;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.ChannelPosition;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.metadata.AudioStreamInfo;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.VideoStreamHolder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.components.cache.Clip;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.cache.TagFactory;
import de.lanteno.media.components.cache.export.ExporterBase;
import de.lanteno.media.components.cache.export.ResourceResolver;
import de.lanteno.media.components.processing.ContentRecord;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.i18n.Messages;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.isom.Isom;
import de.lanteno.media.isom.IsomReader;
import de.lanteno.media.isom.boxes.BoxTypes;
import de.lanteno.media.isom.boxes.TRAK;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.List;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpXmlExporter extends ExporterBase<FcpXmlExportSettings> {

  /**
   * Null until initialize runs; writeFile serializes whatever it holds at that point.
   */
  private Project document;

  /**
   * initialize copies this flag onto the project, so setCopyMedia only has an effect when called
   * before initialize.
   */
  private boolean copyMedia = false;

  private Folder mediaFolder;

  /**
   * Per-record state, set when a record starts and cleared by reset at the end of finishRecord.
   */
  private ContentRecord currentRecord;

  private boolean hasMetadata;

  /**
   * True when an MP4 or QuickTime file has an rtmd box in its track; when false, the file's start
   * timecode is added to times before they are converted to clip time.
   */
  private boolean hasTimecode;

  private ClipBuilder clip;

  /**
   * Only consulted for the volume name when folder keywords are on and no keyword root is set.
   */
  private final IndexControl keywords;

  private Logger log = LoggerFactory.getLogger(FcpXmlExporter.class);

  @Inject
  public FcpXmlExporter(IndexControl keywords) {
    super();
    this.keywords = keywords;
  }

  public void setCopyMedia(boolean copyMedia) {
    this.copyMedia = copyMedia;
  }

  public Project getDocument() {
    return document;
  }

  @Override
  public void initialize(List playlist, List pictureRecords) {
    List<ExportParameter> parameters = Lists.newArrayList();
    // COPY_ASSETS is written only for format version 1.5 or later; the library location is passed
    // as an ASCII URI string.
    if (getSettings().getFormat().getVersion().isAtLeast(VersionInfo.parse("1.5"))) {
      parameters.add(new ExportParameter(ParameterType.COPY_ASSETS, getSettings().isCopyAssets() ? "1" : "0"));
    }
    if (getSettings().getLibraryLocation() != null) {
      parameters.add(new ExportParameter(ParameterType.LIBRARY_LOCATION,
                                         getSettings().getLibraryLocation().toURI().toASCIIString()));
    }
    document = new Project(getSettings().getFormat(), parameters.toArray(new ExportParameter[0]));
    document.setCopyMedia(copyMedia);

    mediaFolder = document.addEvent(getSettings().getEventName());
  }

  @Override
  public void onRecordAdded(VideoRecord current) {
    addRecord(current);
  }

  @Override
  public void onRecordUpdated(VideoRecord current) {
    addRecord(current);
  }

  @Override
  public void onRecordFocused(PictureRecord current) {
    Clip c = current.getClip();
    // A record is skipped only when it has a clip, rejected clips are excluded by the settings,
    // and the rating is REJECTED; a record without a clip is always included.
    boolean include = c != null && !getSettings().isIncludeRejected() && c.getRating().equals(Rating.REJECTED) ? false : true;

    if (include) {
      currentRecord = current;
      VideoStreamHolder streamHolder = current.getMetadata();
      if (streamHolder != null) {
        // Picture clips are built with the timecode flag false and get no audio tracks.
        clip = ClipFactory
            .createClip(currentRecord.getItem(), streamHolder, mediaFolder,
               ResourceResolver.create(getSettings().getPathMapping(),
                                       getSettings().isRelativePaths() ? getOutputFile().getParentFile().toURI() : null,
                                       current.getItem()), false);
      } else {
        log.warn("No meta data found for current content record {}", currentRecord);
      }

    }
  }

  @Override
  public void addClip(Marker marker, MediaBuffer profile1, MediaBuffer profile2) {
    // Markers are ignored unless a record with metadata is current; reset leaves hasMetadata false
    // until addRecord sets it.
    if (currentRecord != null && hasMetadata) {
      AvMetadataHolder holder = (AvMetadataHolder) currentRecord.getMetadata();
      AvMetadata start = ClipFactory
          .toClipTime(hasTimecode ? marker.getStart() : ClipFactory.addStartTimecode(marker.getStart(), holder), holder);
      AvMetadata duration = ClipFactory.frameDuration(holder);
      // Despite its name, end holds the marker's duration in clip time, and both item kinds
      // receive it as their second argument.
      AvMetadata end = ClipFactory.toClipTime(marker.getDuration(), holder);
      String name = Strings.nullToEmpty(marker.getName());
      String comment = marker.getComment();
      if (marker.getType().equals("default")) {
        // Default markers are lengthened by one frame, so a marker duration D is written as D plus
        // one frame duration.
        clip.addDefault(new DefaultItem(start, AvMetadata.sum(end, duration), name, comment));
      } else if (marker.getType().equals("subclip")) {
        // One subclip marker can yield both a subclip item and a favorite, since the two checks
        // are independent.
        if (getSettings().isExportSubclips()) {
          String n = Strings.isNullOrEmpty(name) ? Messages.get("Media.Subclip") : name;
          clip.addSubclip(new SubclipItem(start, end, n, comment));
        }

        // A favorite is added only when subclips-as-favorites is on, the clip has subclip markers,
        // and the clip is not rejected.
        if (!isRejected() && isSubclip()) {
          FavoriteItem item = new FavoriteItem(start, end, ItemFlag.FAVORITE, comment);
          item.setName(name);
          clip.addFavorite(item);
        }
      }
    }
  }

  @Override
  public void finishRecord() {
    // clip stays null when the record was excluded or had no metadata; reset still runs in that
    // case.
    if (currentRecord != null && clip != null) {
      Clip e = currentRecord.getClip();
      if (e != null) {
        // An empty clip name keeps the name chosen by ClipFactory.
        if (!Strings.isNullOrEmpty(e.getName())) {
          clip.setName(e.getName());
        }
        clip.setReel(e.getReel());
        clip.setScene(e.getScene());
        clip.setTake(e.getTake());
        clip.setCameraAngle(e.getCameraAngle());
        clip.setCameraName(e.getCameraName());
        clip.setReel(e.getReel());
        clip.setNotes(e.getNotes());
        clip.getMetadata().setTake(e.getTake());
      }

      // With metadata, the asset duration is used when there is an asset and the builder's
      // duration otherwise; without metadata, DEFAULT_DURATION is used.
      AvMetadata duration = hasMetadata
          ? clip.getAsset() == null ? clip.getDuration() : clip.getAsset().getDuration()
          : ClipFactory.DEFAULT_DURATION;
      // Every keyword item below starts at the clip start and spans the whole duration.
      AvMetadata mark = ClipFactory.clipStart(clip);

      if (e != null && getSettings().isTagsAsKeywords()) {
        // Each tag becomes a whole-clip subclip item with no comment.
        e.getTags()
            .forEach(t -> clip.addSubclip(new SubclipItem(mark, duration, t.getName(), null)));
      }

      if (getSettings().isFolderKeywords()) {
        de.lanteno.content.Folder id = currentRecord.getItem().getLocation();
        FsPath path = currentRecord.getItem().getFile().getPath();
        // Without a keyword root, the only keyword is the volume name from the index control.
        if (getSettings().getFolderKeywordRoot() == null) {
          String vol = keywords.getVolume(id).getName();
          clip.addSubclip(new SubclipItem(mark, duration, vol, null));
        } else {
          // The root must equal the item's path or be an ancestor of it, or an
          // IllegalArgumentException is thrown.
          Preconditions.checkArgument(getSettings().getFolderKeywordRoot().isAncestorOf(path)
                                          || getSettings().getFolderKeywordRoot().equals(path),
                                      "Folder keyword root " + getSettings().getFolderKeywordRoot()
                                          + " is no ancestor of item " + currentRecord.getItem());
          // A depth-0 root adds the item's volume name plus every path element; a deeper root uses
          // subPath, so a root of depth 2 and a path of depth 4 give subPath(1, 4).
          if (getSettings().getFolderKeywordRoot().getDepth() == 0) {
            String vol = currentRecord.getItem().getVolume().getName();
            clip.addSubclip(new SubclipItem(mark, duration, vol, null));
            path.forEach(p -> clip.addSubclip(new SubclipItem(mark, duration, p, null)));
          } else {
            path.subPath(getSettings().getFolderKeywordRoot().getDepth() - 1, path.getDepth()).forEach(p -> clip
                .addSubclip(new SubclipItem(mark, duration, p, null)));
          }
        }
      }

      // At most one whole-clip favorite is added, in this order of precedence: a rejection, then
      // the in/out range, then the rating threshold.
      if (isRejected()) {
        clip.addFavorite(new FavoriteItem(mark, duration, ItemFlag.REJECT, null));
      } else if (!isSubclip() && isRanged() && hasMetadata) {
        // e cannot be null here because isRanged requires a clip with both in and out points.
        AvMetadata mark2 = e.getInPoint();
        AvMetadata duration2 = e.getOutPoint().minus(mark2);
        AvMetadataHolder m = (AvMetadataHolder) currentRecord.getMetadata();
        // When there is an asset, the range duration gains one frame and is converted to clip
        // time; otherwise it stays in record time.
        if (clip.getAsset() != null) {
          duration2 =
              ClipFactory.toClipTime(duration2.plus(ClipFactory.frameDuration(m)), m);
        }
        clip.addFavorite(new FavoriteItem(ClipFactory
            .toClipTime(hasTimecode ? mark2 : ClipFactory.addStartTimecode(mark2, m), m), duration2, ItemFlag.FAVORITE, null));

      } else if (!isSubclip() && meetsRatingThreshold()) {
        clip.addFavorite(new FavoriteItem(mark, duration, ItemFlag.FAVORITE, null));
      }
    }

    // Runs on every path, so a skipped or empty record cannot leave a stale clip for the next one.
    reset();
  }

  @Override
  public void deleteOutputFile() {
    if (getOutputFile() != null && getOutputFile().exists()) {
      // The boolean returned by delete is ignored.
      getOutputFile().delete();
    }
  }

  @Override
  public Object call() {
    return writeFile();
  }

  /**
   * IOExceptions escape unchecked through SneakyThrows, and a null output file writes nothing and
   * still returns null.
   */
  @SneakyThrows
  public Void writeFile() {
    if (getOutputFile() != null) {
      final XmlBuilder builder = new XmlBuilder();

      try (FileOutputStream out = new FileOutputStream(getOutputFile())) {
        Format format = Format.getPrettyFormat();
        // Writes pretty-printed UTF-8 with no XML declaration.
        format.setOmitDeclaration(true);
        new XMLOutputter(format)
            .output(builder.build(document), new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
      }

    }
    return null;
  }

  private void addRecord(VideoRecord current) {
    Clip c = current.getClip();
    // Uses the same inclusion rule as onRecordFocused.
    boolean include = c != null && !getSettings().isIncludeRejected() && c.getRating().equals(Rating.REJECTED) ? false : true;

    if (include) {
      currentRecord = current;
      AvMetadataHolder holder = current.getMetadata();
      hasMetadata = holder != null;
      if (hasMetadata) {

        // Only MP4 and QuickTime containers are probed; for other formats hasTimecode keeps its
        // reset value of false.
        if (Sets.newHashSet(ContainerFormat.MP4, ContainerFormat.QUICKTIME)
                .contains(holder.getContainerFormat())) {
          // Look for an rtmd-type timecode track
          try (ReadableByteChannel is = current.getItem().openChannel()) {
            IsomReader r = new IsomReader();
            // If the channel is not seekable or parsing fails, the exception is logged and
            // hasTimecode keeps its previous value.
            r.read((SeekableByteChannel) is);

            // Only the first TRAK box found is searched for an rtmd box.
            TRAK trak = (TRAK) r.find(Isom.matcher(BoxTypes.TRAK));
            hasTimecode = trak != null && trak
                .find((Predicate) Isom.matcher("rtmd")) != null;
          } catch (Exception e) {
            log.warn("Failed to check for rtmd-type timecode", e);
          }
        }
        // With relative paths on, media paths are resolved against the output file's parent
        // directory.
        clip = ClipFactory.createClip(current.getItem(), holder, mediaFolder,
                             ResourceResolver.create(getSettings().getPathMapping(),
                                                     getSettings().isRelativePaths() ? getOutputFile().getParentFile().toURI() : null,
                                                     current.getItem()),
                             hasTimecode);
        // Audio tracks are added only to records that have metadata.
        addAudioTracks(holder, hasTimecode);
      } else {
        log.warn("No meta data found for current content record {}", current);
      }
    }

  }

  /*
   * Add audio tracks if any
   */
  private void addAudioTracks(AvMetadataHolder streamHolder, boolean hasTc) {
    List<AudioStreamInfo> tracks = streamHolder.getAudioStreams();
    if (tracks != null) {
      tracks.forEach(t -> {
        // This is the stream's offset from the container start. Results under 0.1 ms, including
        // negative ones, are clamped to zero. For example, a container start of 10.00005 s and a
        // stream start of 10.0 s gives -0.00005 s, which becomes ZERO.
        AvMetadata tStart = t.getStartTime().minus(streamHolder.getStartTime());
        if (tStart.toSeconds() < 1e-4) {
          tStart = AvMetadata.ZERO;
        }
        // Track start gets the file's start timecode added unless an rtmd timecode was found.
        AudioTrack atrack = new AudioTrack(ClipFactory.toTrackTime(hasTc ? tStart :
                                                             ClipFactory.addStartTimecode(tStart, streamHolder), streamHolder), t.getIndex());
        AudioChannelLayout layout = t.getChannelLayout();
        atrack.setLayout(mapChannelLayout(layout));
        // Channels are numbered from 1 in the layout's position order, so a stereo layout sets
        // channel 1 to LEFT and channel 2 to RIGHT.
        for (int i = 0; i < layout.getPositions().size(); i++) {
          atrack.setChannel(i + 1, mapChannel(layout.getPositions().get(i)));
        }
        clip.addAudioTrack(atrack);
      });

    }
  }

  private AudioChannel mapChannel(ChannelPosition p) {
    // Positions without a case here, such as side positions, become OTHERS.
    switch (p) {
    case BACK_LEFT:
      return AudioChannel.LEFT_SURROUND;
    case FRONT_LEFT:
      return AudioChannel.LEFT;
    case BACK_RIGHT:
      return AudioChannel.RIGHT_SURROUND;
    case FRONT_RIGHT:
      return AudioChannel.RIGHT;
    case FRONT_CENTER:
      return AudioChannel.CENTER;
    case LOW_FREQUENCY:
      return AudioChannel.LOW_FREQUENCY_EFFECTS;
    default:
      return AudioChannel.OTHERS;
    }
  }

  private ChannelLayout mapChannelLayout(AudioChannelLayout l) {
    // Both 5.1 variants map to SURROUND; every other layout becomes UNSPECIFIED.
    if (l.equals(ChannelLayouts.MONO_1_0)) {
      return ChannelLayout.MONO;
    } else if (l.equals(ChannelLayouts.STEREO_2_0)) {
      return ChannelLayout.STEREO;
    } else if (l.equals(ChannelLayouts.SURROUND_5_1) || l.equals(ChannelLayouts.SIDE_5_1)) {
      return ChannelLayout.SURROUND;
    }
    return ChannelLayout.UNSPECIFIED;
  }

  private boolean isRejected() {
    Clip c = currentRecord.getClip();
    return (c != null && Rating.REJECTED.equals(c.getRating()));
  }

  private boolean isSubclip() {
    Clip c = currentRecord.getClip();
    // True only when subclips-as-favorites is on and the clip has at least one marker with the
    // subclip tag.
    return getSettings().isSubclipsAsFavorites() && (c != null && c.getMarkers(TagFactory.create("subclip")).size() > 0);
  }

  private boolean isRanged() {
    Clip c = currentRecord.getClip();
    // Requires the setting and both an in point and an out point.
    return getSettings().isInOutAsFavorite() && (c != null && c.getInPoint() != null && c.getOutPoint() != null);
  }

  private boolean meetsRatingThreshold() {
    Clip c = currentRecord.getClip();
    // Compares star counts, so a clip passes when its stars are at least the configured minimum.
    return getSettings().isRatingAsFavorite() && (c != null && c.getRating().getStars() >= getSettings().getMinimumRating().getStars());
  }

  private void reset() {
    currentRecord = null;
    hasMetadata = false;
    hasTimecode = false;
    clip = null;
  }
}
