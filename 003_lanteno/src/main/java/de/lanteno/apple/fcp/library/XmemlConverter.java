/*
 * Converts between an in-memory library of bins, master clips and subclips and a version 5 xmeml
 * element tree built with JDOM. Writing starts at buildXmeml, which walks root bins and then loose
 * clips. buildClip emits each master clip with its file, media and track description, and each
 * subclip is built right after its master by cloning the master's element and rewriting ids, times
 * and file references. Reading starts at parseProject, which collects bins and master clips first,
 * then makes a second pass over every clip element to attach subclips to masters found by master
 * id or by file URI. The instance keeps state between calls: buildClip leaves its file element in
 * currentFileElement for the buildSubclip calls that follow, and trackCounter keeps rising across
 * all subclips this converter writes.
 */
package de.lanteno.apple.fcp.library;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.xml.ElementCodec;
import de.lanteno.xml.ValueParseException;
import de.lanteno.apple.bin.model.MediaStream;
import de.lanteno.xml.ImportException;

import jakarta.annotation.Nullable;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmemlConverter extends ElementCodec {

  public static final String FORMAT_XML = "xml";
  public static final String FORMAT_XMEML = "xmeml";

  /**
   * Tag and attribute names used both when writing and when reading; the public ones are visible
   * to other classes as well.
   */
  private static final String PROJECT_TAG = "project";
  private static final String BIN_TAG = "bin";
  private static final String CHILDREN_TAG = "children";
  private static final String CLIP_TAG = "clip";
  private static final String ID_ATTR = "id";
  private static final String EXPLODED_TRACKS_ATTR = "explodedTracks";
  private static final String HAS_DISCRETE_STREAMS_ATTR = "hasDiscreteStreams";
  private static final String MASTER_CLIP_ID_TAG = "masterclipid";
  private static final String SUBCLIP_MASTER_ID_TAG = "subclipmasterid";
  private static final String IS_MASTER_CLIP_TAG = "ismasterclip";
  private static final String UUID_TAG = "uuid";
  private static final String NAME_TAG = "name";
  private static final String UPDATE_BEHAVIOR_TAG = "updatebehavior";
  private static final String DURATION_TAG = "duration";
  private static final String RATE_TAG = "rate";
  private static final String NTSC_TAG = "ntsc";
  private static final String TIMEBASE_TAG = "timebase";
  private static final String MEDIA_TAG = "media";
  private static final String VIDEO_TAG = "video";
  private static final String AUDIO_TAG = "audio";
  private static final String SUBCLIP_INFO_TAG = "subclipinfo";
  private static final String START_OFFSET_TAG = "startoffset";
  private static final String END_OFFSET_TAG = "endoffset";
  private static final String SYNC_OFFSET_TAG = "syncoffset";
  private static final String TRACK_TAG = "track";
  private static final String SAMPLE_CHARACTERISTICS_TAG = "samplecharacteristics";
  private static final String WIDTH_TAG = "width";
  private static final String HEIGHT_TAG = "height";
  private static final String ALPHA_TYPE_TAG = "alphatype";
  private static final String DEPTH_TAG = "depth";
  private static final String SAMPLE_RATE_TAG = "samplerate";
  private static final String SOURCE_TRACK_TAG = "sourcetrack";
  private static final String MEDIA_TYPE_TAG = "mediatype";
  private static final String TRACK_INDEX_TAG = "trackindex";
  private static final String CHANNEL_COUNT_TAG = "channelcount";
  private static final String AUDIO_CHANNEL_TAG = "audiochannel";
  private static final String SOURCE_CHANNEL_TAG = "sourcechannel";
  private static final String CLIP_ITEM_TAG = "clipitem";
  private static final String FILE_TAG = "file";
  private static final String PATH_URL_TAG = "pathurl";
  private static final String IN_TAG = "in";
  private static final String START_TAG = "start";
  private static final String OUT_TAG = "out";
  private static final String END_TAG = "end";
  private static final String MARKER_TAG = "marker";
  private static final String COMMENT_TAG = "comment";
  public static final String LOGGING_INFO_TAG = "logginginfo";
  private static final String DESCRIPTION_TAG = "description";
  public static final String SCENE_TAG = "scene";
  public static final String SHOT_TAKE_TAG = "shottake";
  public static final String GOOD_TAG = "good";
  private static final String DEFAULT_ANGLE_TAG = "defaultangle";
  public static final String TIMECODE_TAG = "timecode";
  public static final String STRING_TAG = "string";
  public static final String REEL_TAG = "reel";
  private static final String COMMENTS_TAG = "comments";
  private static final String MASTER_COMMENT1_TAG = "mastercomment1";
  public static final String FRAME_TAG = "frame";
  public static final String DISPLAY_FORMAT_TAG = "displayformat";

  /**
   * The logger is per instance and named after the runtime class, so a subclass logs under its own
   * name.
   */
  private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

  /**
   * File element of the master clip built most recently by buildClip; buildSubclip reads it, so a
   * subclip must be built after its own master and before the next master, an order the loops in
   * buildXmeml and buildBin keep.
   */
  private Element currentFileElement;
  /**
   * Numbers subclip clip items over the converter's lifetime and is never reset: the first subclip
   * with two tracks gets the suffixes Track1 and Track2, and the next subclip starts at Track3.
   */
  private int trackCounter = 1;

  public Element buildXmeml(Library2 library) {
    var xmeml = new Element("xmeml");
    xmeml.setAttribute("version", "5");
    library.getRootBins().forEach(bin -> {
      Element binElement = buildBin(bin);
      xmeml.addContent(binElement);
    });
    library.getClips().forEach(clip -> {
      Element clipElement = buildClip(clip);
      xmeml.addContent(clipElement);
      // Subclips are built from the element just returned, while currentFileElement still belongs
      // to this clip.
      clip.getSubclips().forEach(segment2 -> {
        Element subclipElement = buildSubclip(clipElement, segment2);
        xmeml.addContent(subclipElement);
      });
    });
    return xmeml;
  }

  public Document toDocument(final Library2 library) {
    // The doctype only names xmeml and carries no public or system id.
    return new Document(buildXmeml(library), new DocType("xmeml"));
  }

  /**
   * Derives a subclip from a deep clone of its master's element, so the master element stays
   * unchanged. The uuid is dropped, the id and masterclipid become the segment file name, and a
   * subclipmasterid holding the master's clip id is inserted directly after masterclipid. For a
   * clone with name, updatebehavior, duration and rate before masterclipid at index 4, the new
   * element lands at index 5, just before ismasterclip.
   */
  private Element buildSubclip(final Element element, final ClipSegment segment2) {
    Element subclipElement = element.clone();
    subclipElement.removeChild(UUID_TAG);

    var clipId = segment2.getFileName();
    subclipElement.setAttribute(ID_ATTR, clipId);
    setOrCreateChild(subclipElement, NAME_TAG, segment2.getName());
    setOrCreateChild(subclipElement, MASTER_CLIP_ID_TAG, segment2.getFileName());
    subclipElement.addContent(subclipElement.indexOf(subclipElement.getChild(MASTER_CLIP_ID_TAG)) +
        1, new Element(SUBCLIP_MASTER_ID_TAG).setText(segment2.getMasterClip().getClipId()));
    setOrCreateChild(subclipElement, DURATION_TAG, segment2.getLength());
    // in and out are reset to -1; when the master had no in child (negative in point) or no out
    // child (out point of 0 or less), setOrCreateChild appends them at the end of the clip element
    // instead of in their usual place.
    setOrCreateChild(subclipElement, IN_TAG, -1);
    setOrCreateChild(subclipElement, OUT_TAG, -1);

    // Markers belong to the master and are not carried over to the subclip.
    subclipElement.removeChildren(MARKER_TAG);

    // This is the direct media child that buildClip fills with video and audio tracks, not the
    // media inside the file element, which sits deeper inside a clip item.
    var mediaElement = subclipElement.getChild(MEDIA_TAG);
    if (mediaElement != null) {
      var allElements = new ArrayList<Element>();
      allElements.addAll(mediaElement.getChildren(VIDEO_TAG));
      allElements.addAll(mediaElement.getChildren(AUDIO_TAG));

      var allTracks = new ArrayList<Element>();
      for (Element e : allElements) {
        allTracks.addAll(e.getChildren(TRACK_TAG));
      }

      // Each track holds one clipitem from buildClip, whose content starts as masterclipid, name,
      // file and, for audio, sourcetrack.
      for (Element element1 : allTracks) {
        Element xmlClipItem = element1.getChild(CLIP_ITEM_TAG);
        xmlClipItem.setAttribute(ID_ATTR, segment2.getFileName() + "-Track" + trackCounter++);
        setOrCreateChild(xmlClipItem, NAME_TAG, segment2.getName());
        setOrCreateChild(xmlClipItem, MASTER_CLIP_ID_TAG, segment2.getFileName());
        // With masterclipid at index 0, subclipmasterid goes to index 1 and syncoffset to index 2,
        // ahead of name and file. Duration, in, start, out and end do not exist yet in clip items
        // from buildClip, so they are appended after the existing children.
        int indexOf = xmlClipItem.indexOf(xmlClipItem.getChild(MASTER_CLIP_ID_TAG));
        xmlClipItem.addContent(indexOf + 1, new Element(SUBCLIP_MASTER_ID_TAG).setText(segment2.getMasterClip().getClipId()));
        xmlClipItem.addContent(indexOf + 2, longElement(segment2.getPosition(), SYNC_OFFSET_TAG));
        setOrCreateChild(xmlClipItem, DURATION_TAG, segment2.getLength());
        setOrCreateChild(xmlClipItem, IN_TAG, segment2.getStartOffset());
        setOrCreateChild(xmlClipItem, START_TAG, segment2.getEndOffset());
        setOrCreateChild(xmlClipItem, OUT_TAG, segment2.getTotalLength());
        setOrCreateChild(xmlClipItem, END_TAG, segment2.getByteLength());

        // subclipinfo carries the start frame as startoffset; attachSubclip reads this value back,
        // and parseClip skips any clip containing a subclipinfo, so this element marks the result
        // as a subclip on import.
        var xmlSubClipInfo = new Element(SUBCLIP_INFO_TAG);
        xmlSubClipInfo.addContent(longElement(segment2.getStartFrame(), START_OFFSET_TAG));
        xmlSubClipInfo.addContent(longElement(segment2.getRemaining(), END_OFFSET_TAG));
        xmlClipItem.addContent(xmlSubClipInfo);

        // The cloned file keeps its element and id attribute but loses name, pathurl, rate,
        // duration and media. findFileElement, which needs a pathurl, therefore passes over it,
        // and the original master element is untouched because the clone is deep.
        Element xmlFile = xmlClipItem.getChild(FILE_TAG);
        if (xmlFile != null) {
          xmlFile.removeContent();
        } else {
          // Fallback for a clip item without a file child: an id-only copy of the current master's
          // file is appended.
          xmlClipItem.addContent(emptyCopy(currentFileElement));
        }
      }
    }
    return subclipElement;
  }

  /**
   * Sets the text of the first direct child with this tag, creating and appending that child when
   * none exists; the value goes through String.valueOf, so -1 becomes the text -1 and a null value
   * becomes the text null.
   */
  private void setOrCreateChild(final Element element, final String tagName, final Object value) {
    Element child = element.getChild(tagName);
    if (child == null) {
      child = new Element(tagName);
      element.addContent(child);
    }
    child.setText(String.valueOf(value));
  }

  /**
   * A bin is a collection of bins and a collection of clips.
   *
   * @param bin The bin
   * @return The bin element
   */
  private Element buildBin(final Bin bin) {
    Element binElement = new Element(BIN_TAG);
    binElement.addContent(new Element(NAME_TAG).setText(bin.getName()));

    // An empty bin gets only its name and no children element; parseBin accepts that form and
    // returns a bin without content.
    if (!bin.getBins().isEmpty() || !bin.getClips().isEmpty()) {

      Element childrenElement = new Element(CHILDREN_TAG);
      final Element finalChildrenElement = childrenElement;
      // Child bins are written before the bin's clips, and each clip is followed directly by its
      // subclips so that buildSubclip still sees that clip's file element.
      bin.getBins().forEach(bin1 -> {
        Element childBinElement = buildBin(bin1);
        finalChildrenElement.addContent(childBinElement);
      });

      bin.getClips().forEach(clip -> {
        Element clipElement = buildClip(clip);
        finalChildrenElement.addContent(clipElement);

        clip.getSubclips().forEach(segment2 -> {
          Element subclipElement = buildSubclip(clipElement, segment2);
          finalChildrenElement.addContent(subclipElement);
        });
      });

      binElement.addContent(childrenElement);
    }
    return binElement;
  }

  /**
   * A clip contains name, duration, rate etc. Its perceivable to see
   * this as a track. A clip can contain more than one track.
   *
   * @param clip The clip
   * @return The clip element
   */
  @SneakyThrows
  private Element buildClip(final MediaClip clip) {
    var clipId = clip.getClipId();
    var fileId = clip.getFileId();
    // Records whether the full file element has already been placed in a clip item; an
    // AtomicBoolean is used because the audio lambda below must change it.
    var clipIdElementAdded = new AtomicBoolean(false);

    Element clipElement = new Element(CLIP_TAG);
    clipElement.setAttribute(ID_ATTR, clipId);
    // explodedTracks takes its value from the clip's enabled flag.
    clipElement.setAttribute(EXPLODED_TRACKS_ATTR, Boolean.toString(clip.isEnabled()));

    if (!Strings.isNullOrEmpty(clip.getUuid())) {
      Element uuidElement = new Element(UUID_TAG).setText(clip.getUuid());
      clipElement.addContent(uuidElement);
    }

    Element nameElement = new Element(NAME_TAG).setText(clip.getName());
    clipElement.addContent(nameElement);

    // The import action's enum name is written lowercased with a fixed locale; parseClip
    // uppercases it and looks it up in InsertMode.
    Element updateBehaviorElement =
        new Element(UPDATE_BEHAVIOR_TAG).setText(clip.getImportAction().name().toLowerCase(Locale.ENGLISH));
    clipElement.addContent(updateBehaviorElement);

    Element durationElement = longElement(clip.getDuration(), DURATION_TAG);
    clipElement.addContent(durationElement);

    Element rateElement = new Element(RATE_TAG);
    // ntsc is written as TRUE or FALSE from the drop-frame flag.
    Element ntscElement = new Element(NTSC_TAG).setText(String.valueOf(clip.isDropFrame()).toUpperCase(Locale.US));
    rateElement.addContent(ntscElement);

    Element timeBaseElement = longElement(clip.getTimebase(), TIMEBASE_TAG);
    rateElement.addContent(timeBaseElement);
    clipElement.addContent(rateElement);

    // An in point of 0 is written, but an out point must be above 0; when either is left out,
    // parseClip leaves that point of the clip untouched.
    if (clip.getInPoint() >= 0) {
      Element inPointElement = longElement(clip.getInPoint(), IN_TAG);
      clipElement.addContent(inPointElement);
    }
    if (clip.getOutPoint() > 0) {
      Element outPointElement = longElement(clip.getOutPoint(), OUT_TAG);
      clipElement.addContent(outPointElement);
    }

    // masterclipid equals the clip id here; buildSubclip overwrites it in the clone and uses its
    // position to place subclipmasterid.
    Element masterClipIdElement = new Element(MASTER_CLIP_ID_TAG).setText(clipId);
    clipElement.addContent(masterClipIdElement);

    Element isMasterClipElement = new Element(IS_MASTER_CLIP_TAG).setText("TRUE");
    clipElement.addContent(isMasterClipElement);

    // Logging info is written only when description, scene or take is set. A selected flag on a clip
    // without any of them is not written.
    if (!Strings.isNullOrEmpty(clip.getDescription()) || !Strings.isNullOrEmpty(clip.getScene()) || !Strings.isNullOrEmpty(
        clip.getTake())) {
      Element loggingElement = new Element(LOGGING_INFO_TAG);

      if (!Strings.isNullOrEmpty(clip.getDescription())) {
        Element descElement = new Element(DESCRIPTION_TAG).setText(clip.getDescription());
        loggingElement.addContent(descElement);
      }

      if (!Strings.isNullOrEmpty(clip.getScene())) {
        Element sceneElement = new Element(SCENE_TAG).setText(clip.getScene());
        loggingElement.addContent(sceneElement);
      }

      if (!Strings.isNullOrEmpty(clip.getTake())) {
        loggingElement.addContent(new Element(SHOT_TAKE_TAG).setText(clip.getTake()));
      }

      if (clip.isSelected()) {
        Element goodElement = new Element(GOOD_TAG).setText("true");
        loggingElement.addContent(goodElement);
      }

      clipElement.addContent(loggingElement);

    }

    // Each comment becomes an element named after its type, as built by buildSimpleElement.
    if (!clip.getComments().isEmpty()) {
      Element commentsElement = new Element(COMMENTS_TAG);
      commentsElement.addContent(clip.getComments().stream().map(this::buildSimpleElement).collect(Collectors.toList()));
      clipElement.addContent(commentsElement);
    }

    // The file element is rebuilt for every clip and kept in the field so that buildSubclip can
    // copy it; rate and duration are cloned because a JDOM element can have only one parent.
    currentFileElement = new Element(FILE_TAG);
    currentFileElement.setAttribute(ID_ATTR, fileId);
    currentFileElement.addContent(new Element(NAME_TAG).setText(clip.getFileName()));
    currentFileElement.addContent(new Element(PATH_URL_TAG).setText(clip.getAsciiUri()));
    currentFileElement.addContent(rateElement.clone());
    currentFileElement.addContent(durationElement.clone());

    // Timecode is written only when a reel name exists; its display format is always NDF here,
    // whatever the drop-frame flag written to ntsc.
    if (!Strings.isNullOrEmpty(clip.getReel())) {
      Element timecodeElement = new Element(TIMECODE_TAG);
      timecodeElement.addContent(new Element(STRING_TAG).setText(clip.getTimecodeText()));
      timecodeElement.addContent(new Element(FRAME_TAG).setText(String.valueOf(clip.getTimecodeFrames())));
      timecodeElement.addContent(new Element(DISPLAY_FORMAT_TAG).setText("NDF"));

      // the reel goes into the timecode as its reel name
      Element reelElement = new Element(REEL_TAG);
      reelElement.addContent(new Element(NAME_TAG).setText(clip.getReel()));
      timecodeElement.addContent(reelElement);

      currentFileElement.addContent(timecodeElement);
    }

    // The file's media lists stream formats: at most one video entry from the first video stream,
    // then audio entries. With discrete streams each row of each audio stream gets its own entry,
    // numbered from 1 per stream, so two streams of two rows give channels 1, 2, 1, 2; otherwise
    // each audio stream is one entry with its full row count.
    Element fileMediaElement = new Element(MEDIA_TAG);
    if (clip.hasDiscreteStreams()) {
      fileMediaElement.setAttribute(HAS_DISCRETE_STREAMS_ATTR, "true");
    }
    if (clip.getMediaStreams().stream().anyMatch(TrackInfo::isVideo)) {
      Element videoSection = buildVideo(clip.getMediaStreams().stream().filter(TrackInfo::isVideo).findFirst().get());
      fileMediaElement.addContent(videoSection);
    }
    clip.getMediaStreams().stream().filter(TrackInfo::isAudio).forEach(mediaStream -> {
      if (clip.hasDiscreteStreams()) {
        for (int channel = 0; channel < mediaStream.getInfo().getRowCount(); channel++) {
          Element audioChannelElement = buildAudioChannel(mediaStream, channel + 1);
          fileMediaElement.addContent(audioChannelElement);
        }
      } else {
        Element audioChannelElement = buildAudioStream(mediaStream);
        fileMediaElement.addContent(audioChannelElement);
      }
    });
    currentFileElement.addContent(fileMediaElement);

    // A second, separate media element for the clip, describing tracks and clip items rather than
    // the stream formats inside the file.
    var trackMediaElement = new Element(MEDIA_TAG);

    if (clip.getMediaStreams().stream().anyMatch(TrackInfo::isVideo)) {
      Element videoElement = new Element(VIDEO_TAG);
      Element trackElement = new Element(TRACK_TAG);
      Element clipItemElement = new Element(CLIP_ITEM_TAG);

      // The video clip item is built first, so when video exists it takes the full file element
      // itself rather than a copy.
      clipItemElement.setAttribute(ID_ATTR, clipId + "-video");
      clipItemElement.addContent(masterClipIdElement.clone());
      clipItemElement.addContent(nameElement.clone());
      clipItemElement.addContent(currentFileElement);
      clipIdElementAdded.set(true);
      trackElement.addContent(clipItemElement);
      videoElement.addContent(trackElement);
      trackMediaElement.addContent(videoElement);
    }

    if (clip.getMediaStreams().stream().anyMatch(TrackInfo::isAudio)) {
      Element audioElement = new Element(AUDIO_TAG);
      // Audio track numbers run across all audio streams without restarting, and one track is made
      // per row whatever the discrete flag: two streams of two rows give ids clipId-audio-1 to
      // clipId-audio-4 with trackindex 1 to 4.
      AtomicInteger audioTrackIndex = new AtomicInteger(1);
      clip.getMediaStreams().stream().filter(TrackInfo::isAudio).forEach(mediaStream -> {
        for (int channel = 0; channel < mediaStream.getInfo().getRowCount(); channel++) {
          int trackIndex = audioTrackIndex.getAndIncrement();
          Element trackElement = new Element(TRACK_TAG);
          Element clipItemElement = new Element(CLIP_ITEM_TAG);

          clipItemElement.setAttribute(ID_ATTR, clipId + "-audio-" + trackIndex);
          clipItemElement.addContent(masterClipIdElement.clone());
          clipItemElement.addContent(nameElement.clone());

          // only the first clip item carries the full file element, later ones get an empty copy
          if (!clipIdElementAdded.getAndSet(true)) {
            clipItemElement.addContent(currentFileElement);
          } else {
            // The empty copy keeps only the file's id attribute, so every clip item refers to the
            // same file while only one carries its pathurl and details.
            clipItemElement.addContent(emptyCopy(currentFileElement));
          }

          Element sourceTrackElement = new Element(SOURCE_TRACK_TAG);
          sourceTrackElement.addContent(new Element(MEDIA_TYPE_TAG).setText("audio"));
          sourceTrackElement.addContent(longElement(trackIndex, TRACK_INDEX_TAG));
          clipItemElement.addContent(sourceTrackElement);
          trackElement.addContent(clipItemElement);
          audioElement.addContent(trackElement);
        }
      });
      trackMediaElement.addContent(audioElement);
    }

    clipElement.addContent(trackMediaElement);

    // Markers and the default angle are appended after the track media, so they follow it in
    // document order.
    clip.getMarkers().forEach(clipMarker -> {
      Element markerElement = buildMarker(clipMarker);
      clipElement.addContent(markerElement);
    });

    if (!Strings.isNullOrEmpty(clip.getAngle())) {
      Element defaultAngleElement = new Element(DEFAULT_ANGLE_TAG).setText(clip.getAngle());
      clipElement.addContent(defaultAngleElement);
    }

    return clipElement;
  }

  /**
   * Build an audio element from an media stream.
   * @param mediaStream the media stream
   * @return the audio media element
   */
  private Element buildAudioStream(final TrackInfo mediaStream) {
    // A null channel selects the whole-stream form, which reports the full row count and writes no
    // audiochannel element.
    return buildAudioChannel(mediaStream, null);
  }

  /**
   * Build a media element for an audio channel or whole stream.
   * @param mediaStream the media stream
   * @param channel the channel number (starting from 1)
   * @return the media element for an audio channel
   */
  private Element buildAudioChannel(final TrackInfo mediaStream, final Integer channel) {
    Element audioElement = new Element(AUDIO_TAG);
    Element characElement = new Element(SAMPLE_CHARACTERISTICS_TAG);
    // depth comes from the format's bit depth and samplerate from its stride value.
    ImageFormat info = mediaStream.getInfo();

    Element depthElement = longElement(info.getBitDepth().getBits(), DEPTH_TAG);
    Element sampleRateElement = longElement(info.getStride(), SAMPLE_RATE_TAG);
    characElement.addContent(depthElement);
    characElement.addContent(sampleRateElement);
    // A single channel always reports a count of 1; a whole stream reports its row count, for
    // example 2 for a stream with two rows.
    Element channelCountElement = longElement(channel == null ? info.getRowCount() : 1, CHANNEL_COUNT_TAG);
    audioElement.addContent(characElement);
    audioElement.addContent(channelCountElement);
    // sourcechannel is the 1-based channel number passed in by buildClip.
    if (channel != null) {
      Element audioChannel = new Element(AUDIO_CHANNEL_TAG).addContent(
          longElement(channel.intValue(), SOURCE_CHANNEL_TAG));
      audioElement.addContent(audioChannel);
    }
    return audioElement;
  }

  /**
   * Describes a video stream by width and height only; buildClip passes just the first video
   * stream of a clip.
   */
  private Element buildVideo(final TrackInfo mediaStream) {
    Element videoElement = new Element(VIDEO_TAG);
    Element characElement = new Element(SAMPLE_CHARACTERISTICS_TAG);
    ImageFormat info = mediaStream.getInfo();

    Element widthElement = longElement(info.getWidth(), WIDTH_TAG);
    Element heightElement = longElement(info.getHeight(), HEIGHT_TAG);
    characElement.addContent(widthElement);
    characElement.addContent(heightElement);
    videoElement.addContent(characElement);
    return videoElement;
  }

  private Element buildMarker(final MediaStream marker) {

    var markerElement = new Element(MARKER_TAG);
    Element nameElement = new Element(NAME_TAG).setText(marker.getName());
    markerElement.addContent(nameElement);

    var comment = marker.getDescription();
    if (!Strings.isNullOrEmpty(comment)) {
      Element commentElement = new Element(COMMENT_TAG).setText(comment);
      markerElement.addContent(commentElement);
    }
    // Any negative start frame is written as -1, so parseMarker reads it back as -1 whatever its
    // original value.
    if (marker.getStartFrame() >= 0) {
      Element inElement = longElement(marker.getStartFrame(), IN_TAG);
      markerElement.addContent(inElement);
    } else {
      Element inElement = longElement(-1L, IN_TAG);
      markerElement.addContent(inElement);
    }
    // out is start plus duration only for a start above 0; for a start of 0 or below, out is the
    // duration alone. Start 100 with duration 25 gives in 100, out 125; start -1 with duration 25
    // gives in -1, out 25; a duration of 0 or less gives out -1.
    if (marker.getDuration() > 0) {
      if (marker.getStartFrame() > 0) {
        Element outElement = longElement(marker.getStartFrame() + marker.getDuration(), OUT_TAG);
        markerElement.addContent(outElement);
      } else {
        Element outElement = longElement(marker.getDuration(), OUT_TAG);
        markerElement.addContent(outElement);
      }
    } else {
      Element outElement = longElement(-1L, OUT_TAG);
      markerElement.addContent(outElement);
    }
    return markerElement;
  }

  /**
   * The tag is the comment type's enum name lowercased with the default locale; the text is copied
   * unchanged.
   */
  public Element buildSimpleElement(final Comment2 comment2) {
    return new Element(comment2.getType().name().toLowerCase()).setText(comment2.getText());
  }

  /**
   * Processes an xmeml element and builds an internal representation of the library.
   * @param element the element to be parsed
   * @return the parsed library structure
   */
  public Library2 parseProject(final Element element) {
    var library = new Library2();

    var projectElement = element;
    // A project wrapper is unwrapped to its children element; otherwise bins and clips are read
    // directly from the given element.
    Element projectChildElement = element.getChild(PROJECT_TAG);
    if (projectChildElement != null) {
      projectElement = projectChildElement.getChild(CHILDREN_TAG);
    }

    // Bins are parsed before top-level clips, and the clips inside them are checked for duplicate
    // URIs against library.getClips().
    for (Element binElement : projectElement.getChildren(BIN_TAG)) {
      library.addRootBin(parseBin(binElement, library));
    }

    // Top-level clips that are subclips, lack a file with a pathurl, or repeat a known URI come
    // back null and are skipped.
    for (Element clipElement : projectElement.getChildren(CLIP_TAG)) {
      var clip = parseClip(clipElement, library.getClips());
      if (clip != null) {
        library.addClip(clip);
      }
    }

    // Second pass over every clip element at any depth, masters included, run once the first pass
    // has finished; master elements without subclipinfo reach attachSubclip too but add nothing
    // there.
    for (var clipElement : projectElement.getDescendants(new ElementFilter(CLIP_TAG))) {
      attachSubclip(clipElement, library.getClips());
    }

    return library;
  }

  /**
   * Parse the bin structure including nested bins and contained clips.
   * @param element bin xml element
   * @param library library instance to resolve clip references
   * @return the new bin instance including children and clips
   */
  private Bin parseBin(final Element element, final Library2 library) {
    requireNonNull(element, "null element not allowed");

    // A bin without a name element throws ValueParseException; the name text is trimmed.
    Element binNameElement = requireNonNull(element.getChild(NAME_TAG), "bin name is mandatory but missing");
    var bin = new Bin(binNameElement.getTextTrim());
    // Without a children element the bin is returned empty.
    var currentElement = element.getChild(CHILDREN_TAG);
    if (currentElement == null) {
      return bin;
    }
    for (Element childElement : currentElement.getChildren(BIN_TAG)) {
      Bin childBin = parseBin(childElement, library);
      bin.addBin(childBin);
    }

    // Duplicates are rejected by URI against the library's clip list, not against the clips of
    // this bin.
    for (Element clipElement : currentElement.getChildren(CLIP_TAG)) {
      var clip = parseClip(clipElement, library.getClips());
      if (clip != null) {
        bin.addClip(clip);
      }
    }
    return bin;
  }

  /**
   * Turns a clip element into a ClipSegment of a master clip and adds it there, or returns
   * quietly. The master is found by subclipmasterid against clip ids, ignoring case, or, when that
   * element is missing, by comparing the element's first file URI with each clip's URI.
   */
  private void attachSubclip(Element element, Collection<MediaClip> allClips) {
    requireNonNull(element, "null element not allowed");

    // AtomicReference here and AtomicLong below serve only as value holders.
    var masterClip = new AtomicReference<MediaClip>();
    String name;

    var masterId = element.getChildTextTrim(SUBCLIP_MASTER_ID_TAG);
    // Without subclipmasterid the clip is matched by file URI; a master clip element also takes
    // this route and can match itself, but then fails the startoffset check below and is not
    // added.
    if (Strings.isNullOrEmpty(masterId)) {
      LOG.debug("{} element not set, no subclip or probably premiere export.", SUBCLIP_MASTER_ID_TAG);
      Element fileElement = findFileElement(element);
      if (fileElement == null) {
        LOG.warn("No file element with path url found for subclip element {}", element);
        return;
      }
      name = element.getChildTextTrim(NAME_TAG);
      masterClip.set(allClips.stream().filter(clip -> {
        return clip.getUri().equals(toFileUri(fileElement));
      }).findFirst().orElse(null));
    } else {
      name = element.getChildTextTrim(NAME_TAG);
      masterClip.set(allClips.stream().filter(clip -> {
        return clip.getClipId().equalsIgnoreCase(masterId);
      }).findFirst().orElse(null));
    }

    if (masterClip.get() == null) {
      LOG.trace("Won't add subclip since the parent does not exist.");
    } else {

      List<Element> clipItems;
      // Video clip items are preferred; audio clip items are used only when no video clip item
      // exists.
      clipItems = Lists.newArrayList(findVideoClipItems(element));
      if (clipItems.isEmpty()) {
        clipItems.addAll(findAudioClipItems(element));
      }

      if (clipItems.isEmpty()) {
        LOG.trace("Won't add subclip because no {} elements were found.", CLIP_ITEM_TAG);
      } else {

        // -1 marks that no startoffset was found. Each clip item yields the first subclipinfo that
        // has a startoffset, and the search stops at the first clip item whose value is 0 or
        // above; a parsed value of exactly -1 counts as not found.
        AtomicLong startOffsetTmp = new AtomicLong(-1L);
        for (Element clipItem : clipItems) {
          for (var xmlSubclipInfo : clipItem.getDescendants(new ElementFilter(SUBCLIP_INFO_TAG))) {
            Element startOffsetElement = xmlSubclipInfo.getChild(START_OFFSET_TAG);
            if (startOffsetElement != null) {
              startOffsetTmp.set(parseLong(startOffsetElement));
              break;
            }
          }
          if (startOffsetTmp.get() >= 0) {
            break;
          }
        }

        if (startOffsetTmp.get() == -1) {
          LOG.trace("Won't add subclip because no {} elements were found.", START_OFFSET_TAG);
        } else {

          // The duration comes only from the first clip item's direct duration child and defaults
          // to 0 when that child is absent; buildSubclip writes the segment length there.
          Element durationElement = clipItems.get(0).getChild(DURATION_TAG);
          AtomicLong durationTmp = new AtomicLong(durationElement != null ? parseLong(durationElement) : 0);
          ClipSegment subclip = new ClipSegment(masterClip.get(), name, startOffsetTmp.get(), durationTmp.get());
          masterClip.get().addSubclip(subclip);
        }
      }
    }
  }

  /**
   * Parse a clip element including its audio and video streams and markers.
   * Note: clips require a valid and uniqueue path url
   * @param element the xml element
   * @param currentClips currently existing clips
   * @return the parsed clip instance or null
   */
  @Nullable
  private MediaClip parseClip(final Element element, final List<MediaClip> currentClips) {
    requireNonNull(element, "null element not allowed");

    // Check if subclipmasterid element exists
    if (element.getDescendants(new ElementFilter(SUBCLIP_MASTER_ID_TAG)).hasNext()) {
      LOG.trace("Won't add clip since this is a subclip element (determined by subclip master id)");
      return null;
    }

    // Alternative fallback check for subclip
    if (element.getDescendants(new ElementFilter(SUBCLIP_INFO_TAG)).hasNext()) {
      LOG.trace("Won't add clip since this is a subclip element (determined by subclip info)");
      return null;
    }

    // The clip id attribute is required; requireNonNull throws ValueParseException without a
    // declared throws clause.
    String clipId = requireNonNull(element.getAttribute(ID_ATTR), "clip id attribute is mandatory but missing").getValue();

    // The first descendant file with a pathurl is used, so id-only file copies in later clip items
    // are passed over.
    Element fileElement = findFileElement(element);
    if (fileElement == null) {
      LOG.warn("No file element with path url found for clip element {}", element);
      return null;
    }
    var uri = toFileUri(fileElement);
    // Clips are identified by normalized file URI; a URI already in the list rejects this clip.
    if (currentClips.stream().anyMatch(clip -> clip.getUri().equals(uri))) {
      LOG.trace("Won't add already existing clip");
      return null;
    }

    if (uri == null) {
      LOG.trace("Cannot add clip without uri");
      return null;
    }

    String clipFileId =
        requireNonNull(fileElement.getAttribute(ID_ATTR), "clip file id attribute is mandatory but missing").getValue();

    // Clip id and file id must differ, otherwise IllegalArgumentException is thrown; buildClip
    // writes them from getClipId and getFileId.
    Preconditions.checkArgument(!clipId.equals(clipFileId), "identical clip id attribute and file id attribute are not allowed");

    // name, duration, rate, ntsc and timebase are mandatory; a missing one throws
    // ValueParseException.
    Element nameElement = requireNonNull(element.getChild(NAME_TAG), "name element is mandatory but missing");
    Element clipDurationElement = requireNonNull(element.getChild(DURATION_TAG), "duration element is mandatory but missing");
    Element rateElement = requireNonNull(element.getChild(RATE_TAG), "rate element is mandatory but missing");
    Element clipNtscElement = requireNonNull(rateElement.getChild(NTSC_TAG), "ntsc elemet is mandatory but missing");
    Element clipFpsElement = requireNonNull(rateElement.getChild(TIMEBASE_TAG), "timebase element is mandatory but missing");

    String name = nameElement.getText().trim();
    var clip = new MediaClip(clipId, name, uri);

    Element uuidElement = element.getChild(UUID_TAG);
    if (uuidElement != null) {
      clip.setUuid(uuidElement.getText());
    }

    Element updatebehaviorElement = element.getChild(UPDATE_BEHAVIOR_TAG);
    if (updatebehaviorElement != null) {
      // The updatebehavior text is uppercased with the default locale and must name an InsertMode
      // constant, or valueOf throws IllegalArgumentException.
      clip.setImportAction(InsertMode.valueOf(updatebehaviorElement.getText().toUpperCase()));
    }

    clip.setDuration(parseLong(clipDurationElement));
    clip.setDropFrame(parseBoolean(clipNtscElement));
    clip.setTimebase(parseInt(clipFpsElement));

    Element inElement = element.getChild(IN_TAG);
    if (inElement != null) {
      // The in point is parsed as an int and widened to long.
      clip.setInPoint((long) parseInt(inElement));
    }

    Element outPoint = element.getChild(OUT_TAG);
    if (outPoint != null) {
      clip.setOutPoint(parseInt(outPoint));
    }

    // A marker that equals one already added is kept only once.
    for (Element markerElement : element.getChildren(MARKER_TAG)) {
      MediaStream marker = parseMarker(markerElement);
      // filter out duplicate markers
      if (clip.getMarkers().stream().noneMatch(m -> m.equals(marker))) {
        clip.addMarker(marker);
      }
    }

    Element defaultAngleElement = element.getChild(DEFAULT_ANGLE_TAG);
    if (defaultAngleElement != null && !Strings.isNullOrEmpty(defaultAngleElement.getText())) {
      clip.setAngle(defaultAngleElement.getText());
    }

    // The reel is read from the file element's timecode, where buildClip writes it.
    Element timecodeElement = fileElement.getChild(TIMECODE_TAG);
    if (timecodeElement != null) {
      Element reelElement = timecodeElement.getChild(REEL_TAG);
      if (reelElement != null) {
        Element nameElm = reelElement.getChild(NAME_TAG);
        if (nameElm != null && !Strings.isNullOrEmpty(nameElm.getText())) {
          clip.setReel(nameElm.getText());
        }
      }
    }

    Element loggingElement = element.getChild(LOGGING_INFO_TAG);
    if (loggingElement != null) {
      Element descriptionElement = loggingElement.getChild(DESCRIPTION_TAG);
      if (descriptionElement != null && !Strings.isNullOrEmpty(descriptionElement.getText())) {
        clip.setDescription(descriptionElement.getText());
      }

      Element sceneElement = loggingElement.getChild(SCENE_TAG);
      if (sceneElement != null && !Strings.isNullOrEmpty(sceneElement.getText())) {
        clip.setScene(sceneElement.getText());
      }

      Element shotTakeElement = loggingElement.getChild(SHOT_TAKE_TAG);
      if (shotTakeElement != null && !Strings.isNullOrEmpty(shotTakeElement.getText())) {
        clip.setTake(shotTakeElement.getText());
      }

      // The good flag is read whenever logginginfo exists, even when its good child is absent.
      clip.setSelected(parseBoolean(loggingElement.getChild(GOOD_TAG)));
    }

    return clip;
  }

  /**
   * Parses a clip marker from a marker xml element.
   *
   * @param element an xml element defining a marker
   * @return new clip marker instance
   */
  @SneakyThrows
  private MediaStream parseMarker(Element element) {
    try {
      // A missing name or comment stays an empty string and a missing in point stays 0;
      // getChildText keeps surrounding whitespace.
      String name = "", comment = "";
      long inPoint = 0, duration = 0;

      if (element.getChild(NAME_TAG) != null) {
        name = element.getChildText(NAME_TAG);
      }

      if (element.getChild(COMMENT_TAG) != null) {
        comment = element.getChildText(COMMENT_TAG);
      }

      Element inElement = element.getChild(IN_TAG);
      if (inElement != null) {
        inPoint = parseLong(inElement);
      }
      Element outPointElement = element.getChild(OUT_TAG);
      if (outPointElement != null) {
        // Duration is out minus in, and only for a positive out: in 100 with out 125 gives 25, in
        // -1 with out 25 gives 26, and an out of -1 or 0 gives 0.
        if (parseLong(outPointElement) > 0) {
          duration = parseLong(outPointElement) - inPoint;
        }
      }

      return new MediaStream(name, comment, inPoint, duration);

    } catch (Exception e) {
      // parseLong throws its ValueParseException undeclared
      throw new ValueParseException("could not deserialize marker", e);
    }
  }

  /**
   * Searches descendants in document order and returns the first file element with a pathurl
   * child, or null when there is none; for a clip from buildClip this is the full file in its
   * first clip item.
   */
  @Nullable
  private Element findFileElement(final Element mediaClipElement) {
    Element fileElement = null;

    for (var descendant : mediaClipElement.getDescendants(new ElementFilter(FILE_TAG))) {
      Element pathElement = descendant.getChild(PATH_URL_TAG);
      if (pathElement != null) {
        fileElement = descendant;
        break;
      }
    }

    return fileElement;
  }

  private URI toFileUri(Element xmlFile) {
    // An element not named file, ignoring case, throws IllegalArgumentException.
    Preconditions.checkArgument(xmlFile.getName().equalsIgnoreCase(FILE_TAG),
        "cannot get file path uri for given element %s", xmlFile.getName());

    String pathUrlTmp = xmlFile.getChildTextTrim(PATH_URL_TAG);
    if (pathUrlTmp == null) {
      return null;
    }

    try {
      return new File(new URI(pathUrlTmp).getPath()).toPath().toUri();
    } catch (URISyntaxException e) {
      LOG.error("could not build file URI for {}", pathUrlTmp, e);
    }

    return null;
  }

  /**
   * Both finders return immutable copies of what findClipItems collects for one media kind.
   */
  private List<Element> findVideoClipItems(Element element) {
    return ImmutableList.copyOf(findClipItems(element, VIDEO_TAG));
  }

  private List<Element> findAudioClipItems(Element element) {
    return ImmutableList.copyOf(findClipItems(element, AUDIO_TAG));
  }

  /**
   * Collects every clipitem below every video or audio element at any depth, in document order.
   * Media elements inside a file element hold no clip items, so in clips from buildClip only the
   * track media contributes.
   */
  private List<Element> findClipItems(Element element, String mediaTagName) {
    var clipItems = Lists.<Element>newArrayList();
    for (var mediaElement : element.getDescendants(new ElementFilter(mediaTagName))) {
      for (var clipItem : mediaElement.getDescendants(new ElementFilter(CLIP_ITEM_TAG))) {
        clipItems.add(clipItem);
      }
    }
    return clipItems;
  }

  @SneakyThrows
  private <T> T requireNonNull(T object, Object message) {
    if (object == null) {
      throw new ValueParseException(String.valueOf(message));
    }
    return object;
  }

  /**
   * The deep clone keeps the element's name and attributes, such as the file id, while
   * removeContent drops all children and text.
   */
  private Element emptyCopy(final Element element) {
    var copy = element.clone();
    copy.removeContent();
    return copy;
  }

}
