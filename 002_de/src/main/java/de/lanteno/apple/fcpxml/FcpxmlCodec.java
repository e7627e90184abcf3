/*
 * Converts the fcpxml document model to JDOM elements and back. Writing starts at toElement. It
 * emits optional import options, then a resources element with formats before assets, then a
 * library of events whose clips refer to formats and assets by id. Reading in fromElement walks
 * the same structure. It must add formats and assets to the Project before any event, because
 * readClip looks up each clip's format and asset references by id in those lists. Several model
 * fields travel under fixed metadata keys, and both directions pair each field with the same key.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.base.Version;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.Time;
import de.lanteno.xml.XmlIoException;
import de.lanteno.xml.XmlValueCodec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpxmlCodec extends XmlValueCodec {

  private static final String ROOT_TAG = "fcpxml";
  private static final String IMPORT_OPTIONS_TAG = "import-options";
  private static final String OPTION_TAG = "option";
  private static final String RESOURCES_TAG = "resources";
  private static final String FORMAT_TAG = "format";
  private static final String ASSET_TAG = "asset";
  private static final String LIBRARY_TAG = "library";
  private static final String EVENT_TAG = "event";
  private static final String CLIP_TAG = "clip";
  private static final String NOTE_TAG = "note";
  private static final String VIDEO_TAG = "video";
  private static final String AUDIO_TAG = "audio";
  private static final String MARKER_TAG = "marker";
  private static final String KEYWORD_TAG = "keyword";
  private static final String METADATA_TAG = "metadata";
  private static final String MD_TAG = "md";

  private static final String VERSION_ATTR = "version";

  private static final String ID_ATTR = "id";
  private static final String REF_ATTR = "ref";

  private static final String KEY_ATTR = "key";
  private static final String VALUE_ATTR = "value";

  private static final String NAME_ATTR = "name";

  private static final String PASP_H_ATTR = "paspH";
  private static final String PASP_V_ATTR = "paspV";
  private static final String FIELD_ORDER_ATTR = "fieldOrder";
  private static final String FRAME_DURATION_ATTR = "frameDuration";
  private static final String WIDTH_ATTR = "width";
  private static final String HEIGHT_ATTR = "height";
  private static final String SRC_ATTR = "src";
  private static final String SRC_ID_ATTR = "srcID";
  private static final String SRC_CH_ATTR = "srcCh";
  private static final String FORMAT_ATTR = "format";

  private static final String OFFSET_ATTR = "offset";
  private static final String DURATION_ATTR = "duration";
  private static final String START_ATTR = "start";

  private static final String LANE_ATTR = "lane";
  private static final String AUDIO_RATE_ATTR = "audioRate";


  private static final String CAMERA_NAME_KEY = "com.apple.proapps.mio.cameraName";
  private static final String REEL_KEY = "com.apple.proapps.studio.reel";
  private static final String SCENE_KEY = "com.apple.proapps.studio.scene";
  private static final String SHOT_KEY = "com.apple.proapps.studio.shot";
  private static final String ANGLE_KEY = "com.apple.proapps.studio.angle";

  private final Logger log = LoggerFactory.getLogger(this.getClass().getName());


  public Element toElement(Project project) {
    Element rootElem = new Element(ROOT_TAG);

    // Only major and minor are written, so version 1.5.0 becomes "1.5"; the reader parses this
    // string back with Version.parse.
    rootElem.setAttribute(VERSION_ATTR, Integer.toString(project.getVersion().getMajor()) + "." + Integer.toString(project.getVersion().getMinor()));

    // An empty option set writes no import-options element at all, and the reader then builds the
    // project without options.
    if (!project.getImportOptions().isEmpty()) {
      rootElem.addContent(importOptionsElement(project.getImportOptions()));
    }

    // The comment carries no data; the reader finds children by name and passes over it.
    rootElem.addContent(new Comment(" resources "));

    Element resourcesElem = new Element(RESOURCES_TAG);
    // Formats are written before assets, and both before the library, which is the order the
    // reader needs to resolve clip references.
    for (VideoFormat format : project.getFormats()) {
      resourcesElem.addContent(formatElement(format));
    }
    for (MediaSource source : project.getAssets()) {
      resourcesElem.addContent(assetElement(source));
    }
    rootElem.addContent(resourcesElem);

    Element libraryElem = new Element(LIBRARY_TAG);
    for (SequenceGroup event : project.getEvents()) {
      libraryElem.addContent(eventElement(event));
    }
    rootElem.addContent(libraryElem);

    return rootElem;
  }

  public Document toDocument(Project project) {
    return new Document(toElement(project));
  }


  /**
   * Each entry becomes one option element; SettingEntry.keyToString turns the key into text, and
   * the reader turns it back with keyFromString.
   */
  private Element importOptionsElement(Set<SettingEntry> importOptions) {
    Element importOptionsElem = new Element(IMPORT_OPTIONS_TAG);
    for (SettingEntry entry : importOptions) {
      Element opt = new Element(OPTION_TAG);
      String key = SettingEntry.keyToString(entry.getKey());
      String value = entry.getValue();
      opt.setAttribute(KEY_ATTR, key);
      opt.setAttribute(VALUE_ATTR, value);
      importOptionsElem.addContent(opt);
    }
    return importOptionsElem;
  }

  private Element formatElement(VideoFormat format) {
    Element formatElem = new Element(FORMAT_TAG);
    formatElem.setAttribute(ID_ATTR, format.getId());
    formatElem.setAttribute(NAME_ATTR, format.getName());
    if (format.getWidth() > 0) {
      formatElem.setAttribute(WIDTH_ATTR, String.valueOf(format.getWidth()));
    }
    if (format.getHeight() > 0) {
      formatElem.setAttribute(HEIGHT_ATTR, String.valueOf(format.getHeight()));
    }
    // Pixel aspect values 0 and 1 count as unset. Both attributes are written together only when
    // either one is something else: paspH 4 and paspV 3 writes both, while 1 and 0 writes neither,
    // and the reader then defaults each to 1.
    if (format.getPaspH() != 0 && format.getPaspH() != 1 ||
            format.getPaspV() != 0 && format.getPaspV() != 1) {
      formatElem.setAttribute(PASP_H_ATTR, String.valueOf(format.getPaspH()));
      formatElem.setAttribute(PASP_V_ATTR, String.valueOf(format.getPaspV()));
    }
    // Field order and frame duration are optional and left out when null, and the reader leaves
    // them null when absent.
    if (format.getScanType() != null) {
      formatElem.setAttribute(FIELD_ORDER_ATTR, VideoFormat.fieldOrderToString(format.getScanType()));
    }
    if (format.getFrameDuration() != null) {
      formatElem.setAttribute(FRAME_DURATION_ATTR, FcpxmlTime.writeTime(format.getFrameDuration()));
    }
    return formatElem;

  }


  private Element assetElement(MediaSource asset) {
    Element assetElem = new Element(ASSET_TAG);
    assetElem.setAttribute(ID_ATTR, asset.getId());
    // The bundle id goes into the name attribute only when non-empty; without that attribute the
    // reader uses the id as name.
    if (!Strings.isNullOrEmpty(asset.getBundleId())) {
      assetElem.setAttribute(NAME_ATTR, asset.getBundleId());
    }
    // src is always written because the reader rejects an asset without it.
    assetElem.setAttribute(SRC_ATTR, asset.getUri().toString());
    assetElem.setAttribute(FORMAT_ATTR, asset.getLabel());
    // The track count travels in the audioRate attribute and is read back from it as the track
    // count; a count of zero or less is omitted and reads back as 0.
    if (asset.getTrackCount() > 0) {
      assetElem.setAttribute(AUDIO_RATE_ATTR, String.valueOf(asset.getTrackCount()));
    }
    // A note is stored as a single md entry under the camera name key, wrapped in a metadata
    // element.
    if (asset.getNote() != null) {
      assetElem.addContent(new Element(METADATA_TAG).addContent(metadataElement(CAMERA_NAME_KEY, asset.getNote())));
    }
    return assetElem;
  }

  private Element eventElement(SequenceGroup event) {
    Element eventElem = new Element(EVENT_TAG);
    eventElem.setAttribute(NAME_ATTR, event.getName());
    eventElem.addContent(new Comment(" clip elements "));
    for (Clip clip : event.getClips()) {
      eventElem.addContent(clipElement(clip));
    }
    return eventElem;
  }

  private Element clipElement(Clip clip) {
    Element clipElem = new Element(CLIP_TAG);

    // The clip names its format by id, and readClip must find that id among the project's formats.
    clipElem.setAttribute(FORMAT_ATTR, clip.getFormat().getId());
    // The clip's rate is written as the clip duration and read back from that same attribute.
    clipElem.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(clip.getRate()));
    if (!Strings.isNullOrEmpty(clip.getName())) {
      clipElem.setAttribute(NAME_ATTR, clip.getName());
    }
    // A non-empty title becomes the text of a note element, which the reader trims.
    if (!Strings.isNullOrEmpty(clip.getTitle())) {
      clipElem.addContent(new Element(NOTE_TAG).addContent(clip.getTitle()));
    }

    // channelOffset counts the mappings already used by the main media element. It is 0 for video,
    // whose audio all nests under it, and 1 for an audio clip, whose first mapping is the main
    // element.
    int channelOffset = 0;
    Element mediaElem = null;
    // A frame range makes a video element; otherwise the first channel mapping makes an audio
    // element; with neither, the clip gets no media element and none of its mappings are written.
    if (clip.getFrameRange() != null) {
      // video element
      Element video = new Element(VIDEO_TAG);
      video.setAttribute(REF_ATTR, clip.getSource().getId());
      // offset and start both come from the range's source time, start is left out when that time
      // equals Time.ZERO, and duration comes from the target time.
      video.setAttribute(OFFSET_ATTR, FcpxmlTime.writeTime(clip.getFrameRange().getSourceRate()));
      if (!Time.ZERO.equals(clip.getFrameRange().getSourceRate())) {
        video.setAttribute(START_ATTR, FcpxmlTime.writeTime(clip.getFrameRange().getSourceRate()));
      }
      video.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(clip.getFrameRange().getTargetRate()));

      mediaElem = video;
    } else if (clip.getChannelMappings().length > 0) {
      // main audio element
      channelOffset = 1;
      FrameRatePair ratePair = clip.getChannelMappings()[0];
      Element audio = new Element(AUDIO_TAG);
      audio.setAttribute(REF_ATTR, clip.getSource().getId());
      // Channels are joined with ", ", so [1, 2] becomes "1, 2"; the reader splits on exactly this
      // separator.
      audio.setAttribute(SRC_CH_ATTR, Joiner.on(", ").join(ratePair.getChannels()));
      audio.setAttribute(OFFSET_ATTR, FcpxmlTime.writeTime(ratePair.getSourceRate()));
      if (!Time.ZERO.equals(ratePair.getSourceRate())) {
        audio.setAttribute(START_ATTR, FcpxmlTime.writeTime(ratePair.getSourceRate()));
      }
      audio.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(ratePair.getTargetRate()));

      mediaElem = audio;
    }
    if (mediaElem!=null) {

      // additional audio elements
      for (int i = channelOffset; i < clip.getChannelMappings().length; i++) {
        Element audio = new Element(AUDIO_TAG);
        FrameRatePair ratePair = clip.getChannelMappings()[i];
        audio.setAttribute(LANE_ATTR, String.valueOf(-(i+1-channelOffset)));
        audio.setAttribute(REF_ATTR, clip.getSource().getId());
        audio.setAttribute(SRC_ID_ATTR, String.valueOf(i+1)); // srcID indexes start at 1
        audio.setAttribute(SRC_CH_ATTR, Joiner.on(", ").join(ratePair.getChannels()));
        audio.setAttribute(OFFSET_ATTR, FcpxmlTime.writeTime(ratePair.getSourceRate()));
        if (!Time.ZERO.equals(ratePair.getSourceRate())) {
          audio.setAttribute(START_ATTR, FcpxmlTime.writeTime(ratePair.getSourceRate()));
        }
        audio.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(ratePair.getTargetRate()));
        mediaElem.addContent(audio);
      }

      clipElem.addContent(mediaElem);
    }

    // Markers and then keywords follow the media element, each in the clip's own order.
    for (ConnectedFilePair marker : clip.getMarkers()) {
      clipElem.addContent(markerElement(marker));
    }
    for (FilePair keyword : clip.getTracks()) {
      clipElem.addContent(keywordElement(keyword));
    }

    if (!Strings.isNullOrEmpty(clip.getCreator()) || !Strings.isNullOrEmpty(clip.getComments())
            || !Strings.isNullOrEmpty(clip.getCopyright()) || !Strings.isNullOrEmpty(clip.getKeywords())) {
      Element meta = new Element(METADATA_TAG);
      if (!Strings.isNullOrEmpty(clip.getCreator())) {
        meta.addContent(metadataElement(REEL_KEY, clip.getCreator()));
      }
      if (!Strings.isNullOrEmpty(clip.getComments())) {
        meta.addContent(metadataElement(SCENE_KEY, clip.getComments()));
      }
      if (!Strings.isNullOrEmpty(clip.getCopyright())) {
        meta.addContent(metadataElement(SHOT_KEY, clip.getCopyright()));
      }
      if (!Strings.isNullOrEmpty(clip.getKeywords())) {
        meta.addContent(metadataElement(ANGLE_KEY, clip.getKeywords()));
      }
      clipElem.addContent(meta);
    }

    return clipElem;
  }


  private Element markerElement(ConnectedFilePair marker) {
    Element markerElem = new Element(MARKER_TAG);
    // The marker's source time is its start and its target time is its duration. The duration is
    // always written, but the reader turns one equal to the clip's default back into zero.
    markerElem.setAttribute(START_ATTR, FcpxmlTime.writeTime(marker.getSource()));
    markerElem.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(marker.getTarget()));
    markerElem.setAttribute(VALUE_ATTR, marker.getLabel());
    return markerElem;
  }

  private Element keywordElement(FilePair keyword) {
    Element keywordElem = new Element(KEYWORD_TAG);
    keywordElem.setAttribute(START_ATTR, FcpxmlTime.writeTime(keyword.getFirst()));
    // A zero duration is omitted, and readKeyword restores it as zero in the start's timebase.
    if (!Time.ZERO.equals(keyword.getSecond())) {
      keywordElem.setAttribute(DURATION_ATTR, FcpxmlTime.writeTime(keyword.getSecond()));
    }
    keywordElem.setAttribute(VALUE_ATTR, keyword.getName());
    return keywordElem;
  }

  /////////////////////// Decoding ///////////////////////


  public Project fromElement(Element rootElem) {
    // The version attribute must be present, since getAttribute returns null without it. Project
    // accepts only 1.5, so any other version throws IllegalArgumentException when the project is
    // created below.
    final Version version = Version.parse(rootElem.getAttribute(VERSION_ATTR).getValue());
    List<SettingEntry> importOptions = null;
    if (version.isAtLeast(new Version(1, 3, 0))) {
      // import options only since version 1.3
      Element importOptionsElem = rootElem.getChild(IMPORT_OPTIONS_TAG);
      if (importOptionsElem != null) {
        importOptions = readImportOptions(importOptionsElem);
      }
    }

    // create instance
    Project project;
    // A missing or empty option list takes the constructor without entries.
    if (importOptions != null && !importOptions.isEmpty()) {
      project = new Project(version.getMajor(), version.getMinor(), importOptions.toArray(new SettingEntry[importOptions.size()]));
    } else {
      project = new Project(version.getMajor(), version.getMinor());
    }

    // resources and library must both be present, because getChild returns null when either is
    // missing.
    final Element resourcesElem = rootElem.getChild(RESOURCES_TAG);

    // Formats and assets are all added before any event is read, because readClip resolves clip
    // references against these lists.
    for (Element formatElem : (List<Element>) resourcesElem.getChildren(FORMAT_TAG)) {
      project.addFormat(readFormat(formatElem));
    }

    for (Element assetElem : (List<Element>) resourcesElem.getChildren(ASSET_TAG)) {
      project.addAsset(readAsset(assetElem));
    }

    final Element libraryElem = rootElem.getChild(LIBRARY_TAG);
    for (Element eventElem : (List<Element>) libraryElem.getChildren(EVENT_TAG)) {
      project.addEvent(readEvent(project, eventElem));
    }

    return project;
  }

  /**
   * Options keep document order; a missing key or value attribute comes back from
   * getAttributeValue as null and is passed on unchanged.
   */
  private ArrayList<SettingEntry> readImportOptions(Element importOptionsElem) {
    ArrayList<SettingEntry> importOptions = new ArrayList<>();
    for (Element optionElem : (List<Element>) importOptionsElem.getChildren(OPTION_TAG)) {
      SettingKey key = SettingEntry.keyFromString(optionElem.getAttributeValue(KEY_ATTR));
      String value = optionElem.getAttributeValue(VALUE_ATTR);
      importOptions.add(new SettingEntry(key, value));
    }
    return importOptions;
  }

  private VideoFormat readFormat(Element formatElem) {
    // Any throwable, checked ones included, leaves through sneakyThrow unchanged, so this method
    // needs no throws clause.
    try {
      String id = formatElem.getAttributeValue(ID_ATTR);
      // id is the only required attribute here; a non-integer size or pixel aspect also fails,
      // with XmlIoException.
      if (id == null) throw new XmlIoException("ID attribute missing in format");

      // Without a name, one is built from the upper-cased id, so id "r1" gives "FormatR1".
      String name = formatElem.getAttribute(NAME_ATTR) != null ? formatElem.getAttributeValue(NAME_ATTR) : "Format" + id.toUpperCase();

      Time frameDuration = null;
      ScanType scanType = null;
      if (formatElem.getAttribute(FRAME_DURATION_ATTR) != null) {
        frameDuration = FcpxmlTime.parseTime(formatElem.getAttributeValue(FRAME_DURATION_ATTR));
      }
      if (formatElem.getAttribute(FIELD_ORDER_ATTR) != null) {
        scanType = VideoFormat.parseFieldOrder(formatElem.getAttributeValue(FIELD_ORDER_ATTR));
      }
      Attribute widthAttr = formatElem.getAttribute(WIDTH_ATTR);
      Attribute heightAttr = formatElem.getAttribute(HEIGHT_ATTR);
      Attribute pasVAttr = formatElem.getAttribute(PASP_V_ATTR);
      Attribute pasHAttr = formatElem.getAttribute(PASP_H_ATTR);
      // An absent size reads as 0 and an absent pixel aspect as 1, the same values the writer
      // leaves out.
      int width = 0;
      int height = 0;
      int paspV = 1;
      int paspH = 1;
      try {
        width = widthAttr == null ? 0 : widthAttr.getIntValue();
        height = heightAttr == null ? 0 : heightAttr.getIntValue();
        paspV = pasVAttr == null ? 1 : pasVAttr.getIntValue();
        paspH = pasHAttr == null ? 1 : pasHAttr.getIntValue();
      } catch (DataConversionException e) {
        throw new XmlIoException("error reading format attributes ", e);
      }

      // paspV is passed before paspH, the order in which the VideoFormat constructor stores them.
      return new VideoFormat(
              id,
              name,
              frameDuration,
              scanType,
              width,
              height,
              paspV,
              paspH
      );
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  private MediaSource readAsset(Element assetElem) {
    try {
      String id = assetElem.getAttributeValue(ID_ATTR);
      if (id == null) throw new XmlIoException("ID attribute missing in asset");

      // Without a name attribute the id serves as name.
      String name = assetElem.getAttribute(NAME_ATTR) == null ? id : assetElem.getAttributeValue(NAME_ATTR);

      URI uri;
      try {
        // src is required and trimmed before parsing, so surrounding whitespace is accepted; a
        // malformed URI throws XmlIoException.
        String uriString = assetElem.getAttribute(SRC_ATTR) != null ? assetElem.getAttributeValue(SRC_ATTR) : null;
        if (uriString == null) throw new XmlIoException("src attribute missing in asset");
        uri = new URI(uriString.trim());
      } catch (URISyntaxException e) {
        throw new XmlIoException("error parsing source from asset ", e);
      }
      String label = assetElem.getAttributeValue(FORMAT_ATTR);
      int audioTrackCount = 0;
      try {
        // audioRate is read as the track count, and 0 is used when the attribute is absent.
        Attribute audioRateAttr = assetElem.getAttribute(AUDIO_RATE_ATTR);
        audioTrackCount = audioRateAttr == null ? 0 : audioRateAttr.getIntValue();
      } catch (DataConversionException e) {
        throw new XmlIoException("error converting audio rate to integer ", e);
      }

      MediaSource ms = new MediaSource(id, name, uri, label, audioTrackCount);

      final Element metadataElem = assetElem.getChild(METADATA_TAG);
      if (metadataElem != null) {
        // Every md entry with the camera name key sets the note, so when there are several the
        // last one wins; entries with other keys are ignored.
        metadataElem.getChildren(MD_TAG).stream()
                .filter(input -> Objects.equals(input.getAttributeValue(KEY_ATTR), CAMERA_NAME_KEY))
                .forEach(new Consumer<Element>() {
                  @Override
                  public void accept(Element input) {
                    ms.setNote(input.getAttributeValue(VALUE_ATTR));
                  }
                });
      }
      return ms;
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  private SequenceGroup readEvent(Project project, Element eventElem) {
    String name;
    // Without a name, the event gets the first of "r1", "r2" and so on that no format or asset
    // uses as id, for example "r3" when r1 and r2 are taken.
    if ((name = eventElem.getAttributeValue(NAME_ATTR)) == null) {
      name = project.generateResourceName();
      log.warn("Event has no name attribute. generated name {}", name);
    }
    SequenceGroup event = new SequenceGroup(project, name);
    for (Element clipElem : (List<Element>) eventElem.getChildren(CLIP_TAG)) {
      event.addClip(readClip(project, clipElem));
    }
    return event;
  }

  private Clip readClip(Project project, Element clipElem) {
    final String name = clipElem.getAttributeValue(NAME_ATTR);
    final String formatId = clipElem.getAttributeValue(FORMAT_ATTR);
    // Iterables.find throws NoSuchElementException when no format has the clip's format id, which
    // is also the case when the attribute is missing.
    final VideoFormat format = Iterables.find(project.getFormats(), new Predicate<VideoFormat>() {
      @Override
      public boolean apply(VideoFormat input) {
        return input.getId().equals(formatId);
      }
    });

    Element mediaElem;
    boolean hasVideo = false;

    // Only the first video child is used, and it takes precedence over any audio child; without
    // video the first audio child is used.
    if (clipElem.getChild(VIDEO_TAG) != null) {
      mediaElem = clipElem.getChild(VIDEO_TAG);
      hasVideo = true;
    } else if (clipElem.getChild(AUDIO_TAG) != null) {
      mediaElem = clipElem.getChild(AUDIO_TAG);
    } else {
      mediaElem = null;
    }

    MediaSource source = null;
    // The clip's duration attribute becomes the clip's rate, the value clipElement writes there.
    final Time rate = FcpxmlTime.parseTime(clipElem.getAttributeValue(DURATION_ATTR));
    FrameRatePair range = null;
    FrameRatePair[] channelMappings = new FrameRatePair[0];
    if (mediaElem != null) {
      String assetRef = mediaElem.getAttributeValue(REF_ATTR);
      // The media element's ref must match an asset id, or find throws NoSuchElementException.
      source = Iterables.find(project.getAssets(), new Predicate<MediaSource>() {
        @Override
        public boolean apply(MediaSource input) {
          return input.getId().equals(assetRef);
        }
      });
      List<Element> channelElements = new ArrayList<>();
      // For video, the element's offset and duration form the frame range, with offset defaulting
      // to zero in the duration's timebase, and only the nested audio children become mappings.
      // For audio, the element itself is the first mapping and its nested audio children follow,
      // mirroring how clipElement writes them.
      if (hasVideo) {
        final Time duration = FcpxmlTime.parseTime(mediaElem.getAttributeValue(DURATION_ATTR));
        final Time offset = mediaElem.getAttribute(OFFSET_ATTR) != null ? FcpxmlTime.parseTime(mediaElem.getAttributeValue(OFFSET_ATTR)) : Time.zeroIn(duration.timebase);
        range = new FrameRatePair(offset, duration);
        channelElements.addAll(mediaElem.getChildren(AUDIO_TAG));
      } else {
        channelElements.add(mediaElem);
        channelElements.addAll(mediaElem.getChildren(AUDIO_TAG));
      }
      // Mappings keep element order, so mapping index i matches the srcID i+1 that the encoder
      // writes for nested audio.
      if (channelElements.size() > 0) {
        channelMappings = new FrameRatePair[channelElements.size()];
        int i = 0;
        for (Element audioSegment : channelElements) {
          final Time duration = FcpxmlTime.parseTime(audioSegment.getAttributeValue(DURATION_ATTR));
          final Time offset = audioSegment.getAttribute(OFFSET_ATTR) != null ? FcpxmlTime.parseTime(audioSegment.getAttributeValue(OFFSET_ATTR)) : Time.zeroIn(duration.timebase);
          FrameRatePair channelMapping = new FrameRatePair(offset, duration);
          String channelString;
          // srcCh is split on exactly ", ", so "1, 2" gives [1, 2]; with any other separator
          // Integer.parseInt throws NumberFormatException. Without srcCh, no channels are set on
          // the mapping here.
          if ((channelString = audioSegment.getAttributeValue(SRC_CH_ATTR)) != null) {
            Iterable<String> channelParts = Splitter.on(", ").split(channelString);
            List<Integer> channels = new ArrayList<>();
            for (String part : channelParts) {
              channels.add(Integer.parseInt(part));
            }
            channelMapping.setChannels(channels);
          }
          channelMappings[i++] = channelMapping;
        }
      }
    }

    final Clip clip;
    // A clip without a media element gets a null source, a null range and an empty mapping array.
    clip = new Clip(name, format, source, rate, range, channelMappings);

    // note and metadata
    Element noteElem = clipElem.getChild(NOTE_TAG);
    if (noteElem != null) {
      clip.setTitle(noteElem.getTextTrim());
    }
    Element metaElem = clipElem.getChild(METADATA_TAG);
    if (metaElem != null) {
      // Each md key fills the field it was written from, unknown keys are ignored, and a repeated
      // key keeps its last value.
      for (Element md : (List<Element>) metaElem.getChildren(MD_TAG)) {
        if (Objects.equals(md.getAttributeValue(KEY_ATTR), ANGLE_KEY)) {
          clip.setKeywords(md.getAttributeValue(VALUE_ATTR));
        }
        if (Objects.equals(md.getAttributeValue(KEY_ATTR), REEL_KEY)) {
          clip.setCreator(md.getAttributeValue(VALUE_ATTR));
        }
        if (Objects.equals(md.getAttributeValue(KEY_ATTR), SCENE_KEY)) {
          clip.setComments(md.getAttributeValue(VALUE_ATTR));
        }
        if (Objects.equals(md.getAttributeValue(KEY_ATTR), SHOT_KEY)) {
          clip.setCopyright(md.getAttributeValue(VALUE_ATTR));
        }
      }

    }

    // markers
    for (Element markerElem : (List<Element>) clipElem.getChildren(MARKER_TAG)) {
      // Video clips use the format's frame duration as the default marker duration. Other clips
      // use a one-tick time built from the source's track count, or no default without a source.
      Time defRate;
      if (hasVideo) {
        defRate = format.getFrameDuration();
      } else {
        defRate = source == null ? null : Time.ofTicksAt(1L, source.getTrackCount());
      }
      clip.addMarker(readMarker(markerElem, defRate));
    }

    // keywords
    for (Element keywordElem : (List<Element>) clipElem.getChildren(KEYWORD_TAG)) {
      // Keywords go back into the clip's tracks, which is where clipElement read them from.
      clip.addTrack(readKeyword(keywordElem));
    }

    return clip;
  }

  /**
   * defaultDuration may be null, and then no parsed duration equals it, so the parsed value is
   * kept.
   */
  private ConnectedFilePair readMarker(Element markerElem, Time defaultDuration) {
    final Time offset = FcpxmlTime.parseTime(markerElem.getAttributeValue(START_ATTR));
    Time duration;
    // a duration equal to the default one is read as zero
    if (markerElem.getAttribute(DURATION_ATTR) != null) {
      duration = FcpxmlTime.parseTime(markerElem.getAttributeValue(DURATION_ATTR));
      if (duration.equals(defaultDuration)) {
        duration = Time.zeroIn(offset.timebase);
      }
    } else {
      duration = Time.zeroIn(offset.timebase);
    }
    ConnectedFilePair markerPair = new ConnectedFilePair(offset, duration, markerElem.getAttributeValue(VALUE_ATTR));
    return markerPair;
  }

  private FilePair readKeyword(Element keywordElem) {
    // start is required; a missing duration becomes zero in the start's timebase, the case in
    // which keywordElement leaves the attribute out.
    final Time min = FcpxmlTime.parseTime(keywordElem.getAttributeValue(START_ATTR));
    Time duration;
    if (keywordElem.getAttribute(DURATION_ATTR) != null) {
      duration = FcpxmlTime.parseTime(keywordElem.getAttributeValue(DURATION_ATTR));
    } else {
      duration = Time.zeroIn(min.timebase);
    }
    FilePair pair = new FilePair(min, duration, keywordElem.getAttributeValue(VALUE_ATTR));
    return pair;
  }


  /////////////////////// helpers ///////////////////////

  private Element metadataElement(String key, String value) {
    Element md = new Element(MD_TAG);
    md.setAttribute(KEY_ATTR, key);
    md.setAttribute(VALUE_ATTR, value);
    return md;
  }

  // rethrows any throwable unchanged, checked ones included
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(t), so the compiler
    // treats that branch as ending.
    throw (T) thrown;
  }
}
