/*
 * Converts between an FcpxmlDocument model and a JDOM element tree in the fcpxml format, in both
 * directions. Writing starts at buildFcpxml, which emits import options, then resources (formats
 * before assets), then clips, either straight under the root or inside library and event elements.
 * Each clip becomes either an asset-clip with a ref or a clip with nested video and audio lanes,
 * depending on version, followed by its markers, keywords, merged ratings and metadata. Reading
 * starts at parseFcpxml, which fixes the version, reads resources before events and clips, and
 * logs and skips assets or clips that fail. Two fields are shared state: the version, set at the
 * start of each build or parse and read when clips are built, and the keyword collection set,
 * which building keywords fills and addClips writes out.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.base.Version;
import de.lanteno.xml.ElementCodec;
import de.lanteno.xml.ValueParseException;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.time.RationalTime;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes FCPXML elements to and from an FcpxmlDocument.
 * Times are represented as rational values and converted with TimeCodec.
 */
public class FcpxmlCodec extends ElementCodec {

    /**
     * Name of the root element written by buildFcpxml; parseFcpxml does not check the name of the
     * element it is given.
     */
    public static final String ROOT_ELEMENT_NAME = "fcpxml";
    public static final String DOCUMENT_ROOT_NAME = "fcpxml";
    private static final String IMPORT_OPTIONS_TAG = "import-options";
    private static final String OPTION_TAG = "option";
    private static final String RESOURCES_TAG = "resources";
    private static final String PROJECT_TAG = "project";
    private static final String FORMAT_TAG = "format";
    private static final String ASSET_TAG = "asset";
    private static final String LIBRARY_TAG = "library";
    private static final String EVENT_TAG = "event";
    private static final String CLIP_TAG = "clip";
    private static final String ASSET_CLIP_TAG = "asset-clip";
    private static final String NOTE_TAG = "note";
    private static final String MEDIA_REP_TAG = "media-rep";
    private static final String VIDEO_TAG = "video";
    private static final String AUDIO_TAG = "audio";
    private static final String MARKER_TAG = "marker";
    private static final String KEYWORD_TAG = "keyword";
    private static final String KEYWORD_COLLECTION_TAG = "keyword-collection";
    private static final String METADATA_TAG = "metadata";
    private static final String METADATA_ITEM_TAG = "md";
    private static final String RATING_TAG = "rating";
    private static final String VERSION_ATTR = "version";
    private static final String ID_ATTR = "id";
    private static final String REF_ATTR = "ref";
    private static final String KEY_ATTR = "key";
    private static final String VALUE_ATTR = "value";
    private static final String NAME_ATTR = "name";
    private static final String NOTE_ATTR = "note";
    private static final String PASP_H_ATTR = "paspH";
    private static final String PASP_V_ATTR = "paspV";
    private static final String FIELD_ORDER_ATTR = "fieldOrder";
    private static final String FRAME_DURATION_ATTR = "frameDuration";
    private static final String WIDTH_ATTR = "width";
    private static final String HEIGHT_ATTR = "height";
    private static final String SRC_ATTR = "src";
    private static final String SRC_ID_ATTR = "srcID";
    private static final String SRC_CHANNEL_ATTR = "srcCh";
    private static final String OUT_CHANNEL_ATTR = "outCh";
    private static final String FORMAT_ATTR = "format";
    private static final String OFFSET_ATTR = "offset";
    private static final String DURATION_ATTR = "duration";
    private static final String START_ATTR = "start";
    private static final String LANE_ATTR = "lane";
    private static final String HAS_VIDEO_ATTR = "hasVideo";
    private static final String HAS_AUDIO_ATTR = "hasAudio";
    private static final String AUDIO_SOURCES_ATTR = "audioSources";
    private static final String AUDIO_RATE_ATTR = "audioRate";
    private static final String AUDIO_CHANNELS_ATTR = "audioChannels";
    private static final String KIND_ATTR = "kind";
    /**
     * Keys for md items under metadata. Camera name is the only key handled for assets, while
     * clips read and write all five.
     */
    private static final String CAMERA_NAME_KEY = "com.apple.proapps.mio.cameraName";
    private static final String REEL_KEY = "com.apple.proapps.studio.reel";
    private static final String SCENE_KEY = "com.apple.proapps.studio.scene";
    private static final String SHOT_KEY = "com.apple.proapps.studio.shot";
    private static final String ANGLE_KEY = "com.apple.proapps.studio.angle";
    /**
     * Kind value that picks the media-rep child whose src is used when an asset element has no src
     * attribute.
     */
    private static final String ORIGINAL_MEDIA_KIND = "original-media";
    /**
     * Keyword values gathered by buildKeyword while clips are built, and written by addClips as
     * keyword-collection elements. Nothing in this class clears it, so it grows across the events
     * of one build and across builds on the same instance, and each addClips call writes every
     * value gathered so far.
     */
    private final Set<String> keywordCollections = new HashSet<>();

    /**
     * Version of the document being built or parsed. buildFcpxml and parseFcpxml set it first, and
     * buildClip reads it to pick the clip layout, so clip building relies on a build having
     * started.
     */
    private Version fcpxmlVersion;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Builds the root element in a fixed order: version attribute, optional import-options, a
     * comment and the resources element, then clips. It sets the shared version field before any
     * clip is built.
     */
    public Element buildFcpxml(FcpxmlDocument fcpxmlDocument) {

        fcpxmlVersion = fcpxmlDocument.getVersion();
        Element root = new Element(ROOT_ELEMENT_NAME);
        // Only major and minor are written, e.g. version 1.8.0 gives "1.8"; parseFcpxml reads it
        // back through Version.parse.
        root.setAttribute(VERSION_ATTR, fcpxmlDocument.getVersion().getMajor() + "." + fcpxmlDocument.getVersion().getMinor());

        // Import options are written only for documents without projects, and only when there is
        // at least one.
        if (!fcpxmlDocument.getImportOptions().isEmpty() && !fcpxmlDocument.hasProjects()) {
            root.addContent(buildImportOptions(fcpxmlDocument.getImportOptions()));
        }
        {
            root.addContent(new Comment(" resources "));
            Element resources = new Element(RESOURCES_TAG);

            // Formats come before assets inside resources, the order parseFcpxml reads them in;
            // there, an asset without a format attribute falls back on an already parsed format.
            for (VideoFormat videoFormat : fcpxmlDocument.getFormats()) {
                resources.addContent(buildFormat(videoFormat));
            }
            for (MediaAsset mediaAsset : fcpxmlDocument.getAssets()) {
                resources.addContent(buildAsset(mediaAsset));
            }
            root.addContent(resources);
        }

        // With projects, the clips of all events are gathered into a Set and placed straight under
        // the root, with no library or event wrapper. Event membership and order are therefore not
        // kept, and clips equal under Clip2's equality appear once.
        if (fcpxmlDocument.hasProjects()) {
            addClips(root, fcpxmlDocument.getEvents().stream()
                    .flatMap(e -> e.getClips().stream())
                    .collect(Collectors.toSet())
            );
        } else {
            // Without projects, each event becomes an event element inside a single library
            // element, keeping the event's own clip order.
            Element library = new Element(LIBRARY_TAG);
            for (Event event : fcpxmlDocument.getEvents()) {
                library.addContent(buildEvent(event));
            }
            root.addContent(library);
        }

        return root;
    }

    /**
     * Wraps the root from buildFcpxml in a JDOM Document, so it has the same side effects on the
     * version field and the keyword collection set.
     */
    public Document buildDocument(FcpxmlDocument fcpxmlDocument) {
        return new Document(buildFcpxml(fcpxmlDocument));
    }

    /**
     * Writes one option element per entry, with the key turned into text by ImportOption.keyName;
     * parseImportOptions reverses this with ImportOption.keyOf.
     */
    private Element buildImportOptions(Set<ImportOption> importOptions) {
        Element importOptionsElement = new Element(IMPORT_OPTIONS_TAG);
        for (ImportOption option : importOptions) {

            Element optionElement = new Element(OPTION_TAG);
            optionElement.setAttribute(KEY_ATTR, ImportOption.keyName(option.getKey()));
            optionElement.setAttribute(VALUE_ATTR, option.getValue());
            importOptionsElement.addContent(optionElement);
        }
        return importOptionsElement;
    }

    private Element buildFormat(VideoFormat videoFormat) {
        Element formatElement = new Element(FORMAT_TAG);
        formatElement.setAttribute(ID_ATTR, videoFormat.getId());
        formatElement.setAttribute(NAME_ATTR, videoFormat.getName());
        // Width and height are left out when zero or negative; parseFormat reads a missing size
        // back as 0.
        if (videoFormat.getWidth() > 0) {
            formatElement.setAttribute(WIDTH_ATTR, String.valueOf(videoFormat.getWidth()));
        }
        if (videoFormat.getHeight() > 0) {
            formatElement.setAttribute(HEIGHT_ATTR, String.valueOf(videoFormat.getHeight()));
        }
        // Pixel aspect attributes are written as a pair, and only when at least one side is a
        // value other than 0 or 1. For example, paspH 4 and paspV 3 writes both, while 1 and 1, or
        // 0 and 1, writes neither; parseFormat then supplies 1 for each missing one.
        if ((videoFormat.getPaspH() != 0 && videoFormat.getPaspH() != 1) || (videoFormat.getPaspV() != 0 && videoFormat.getPaspV() != 1)) {
            formatElement.setAttribute(PASP_H_ATTR, String.valueOf(videoFormat.getPaspH()));
            formatElement.setAttribute(PASP_V_ATTR, String.valueOf(videoFormat.getPaspV()));
        }
        if (videoFormat.getFieldOrder() != null) {
            formatElement.setAttribute(FIELD_ORDER_ATTR, VideoFormat.fieldOrderName(videoFormat.getFieldOrder()));
        }
        if (videoFormat.getFrameDuration() != null) {
            formatElement.setAttribute(FRAME_DURATION_ATTR, TimeCodec.format(videoFormat.getFrameDuration()));
        }
        return formatElement;
    }

    /**
     * Builds an asset element. Id, src and format are always set; name, audio attributes, hasVideo
     * and camera metadata are written only when present.
     */
    private Element buildAsset(MediaAsset mediaAsset) {
        Element assetElement = new Element(ASSET_TAG);
        assetElement.setAttribute(ID_ATTR, mediaAsset.getId());
        if (!Strings.isNullOrEmpty(mediaAsset.getName())) {
            assetElement.setAttribute(NAME_ATTR, mediaAsset.getName());
        }
        assetElement.setAttribute(SRC_ATTR, mediaAsset.getSrc());
        assetElement.setAttribute(FORMAT_ATTR, mediaAsset.getFormatId());

        if (mediaAsset.getAudioRate() > 0) {
            assetElement.setAttribute(AUDIO_RATE_ATTR, String.valueOf(mediaAsset.getAudioRate()));
        }

        // hasVideo is only written when the asset has video
        if (mediaAsset.hasVideo()) {
            assetElement.setAttribute(HAS_VIDEO_ATTR, String.valueOf(1));
        }

        // An asset with at least one audio source is flagged hasAudio=1 and also gets its source
        // and channel counts; audioChannels is written as stored, even when it is 0. With no audio
        // sources, none of the three is written.
        if (mediaAsset.getAudioSources() > 0) {
            assetElement.setAttribute(HAS_AUDIO_ATTR, String.valueOf(1));
            assetElement.setAttribute(AUDIO_SOURCES_ATTR, String.valueOf(mediaAsset.getAudioSources()));
            assetElement.setAttribute(AUDIO_CHANNELS_ATTR, String.valueOf(mediaAsset.getAudioChannels()));
        }

        // metadata
        if (mediaAsset.getCameraName() != null) {
            // The camera name is the only metadata written for an asset, as a single md item under
            // a metadata element; parseAsset reads back only this key.
            assetElement.addContent(new Element(METADATA_TAG)
                    .addContent(buildMetadataItem(CAMERA_NAME_KEY, mediaAsset.getCameraName()))
            );
        }

        return assetElement;
    }

    /**
     * Builds a named event element and fills it through addClips, which also appends the keyword
     * collections.
     */
    private Element buildEvent(Event event) {
        Element eventElement = new Element(EVENT_TAG);
        eventElement.setAttribute(NAME_ATTR, event.getName());

        addClips(eventElement, event.getClips());

        return eventElement;
    }

    /**
     * Appends a marker comment, one element per clip, then one keyword-collection element per
     * value in the shared set. The clips must be built first, because building their keywords is
     * what fills the set.
     */
    private void addClips(@Nonnull Element parent, Collection<Clip2> clips) {
        Preconditions.checkNotNull(parent, "parent element cannot be null for clip elements");
        parent.addContent(new Comment(" clip elements "));
        for (Clip2 clip : clips) {
            parent.addContent(buildClip(clip));
        }

        // The set is a HashSet, so the order of keyword-collection elements is not defined. Values
        // from earlier events or builds on this instance are repeated here.
        keywordCollections.forEach(k -> parent.addContent(new Element(KEYWORD_COLLECTION_TAG).setAttribute(NAME_ATTR, k)));
    }

    private Element buildClip(Clip2 clip2) {

        // Versions above 1.5 write an asset-clip that points to its asset by ref; 1.5 and below
        // write a clip holding nested video and audio elements. For example, a 1.8 document yields
        // asset-clip elements.
        boolean useRefInsteadOfNestedClips = fcpxmlVersion.isGreaterThan(Version.parse("1.5"));
        Element clipElement = new Element(useRefInsteadOfNestedClips ? ASSET_CLIP_TAG : CLIP_TAG);
        clipElement.setAttribute(FORMAT_ATTR, clip2.getFormat().getId());
        if (!Strings.isNullOrEmpty(clip2.getName())) {
            clipElement.setAttribute(NAME_ATTR, clip2.getName());
        }

        // The note becomes the text of a child note element, which both parse methods read back
        // trimmed.
        if (!Strings.isNullOrEmpty(clip2.getNote())) {
            clipElement.addContent(new Element(NOTE_TAG).addContent(clip2.getNote()));
        }

        // An asset-clip carries only the asset ref: no duration and none of the clip's video or
        // audio ranges are written.
        if (useRefInsteadOfNestedClips) {
            clipElement.setAttribute(REF_ATTR, clip2.getAsset().getId());
        } else {
            if (clip2.getDuration() != null) {
                clipElement.setAttribute(DURATION_ATTR, TimeCodec.format(clip2.getDuration()));
            }

            // buildNestedClips returns null when the clip has neither a video range nor audio
            // ranges, and then no media child is added.
            Element bestVideoElement = buildNestedClips(clip2);
            if (bestVideoElement != null) clipElement.addContent(bestVideoElement);
        }

        for (Marker2 marker : clip2.getMarkers()) {
            clipElement.addContent(buildMarker(marker));
        }

        for (Keyword keyword : clip2.getKeywords()) {
            clipElement.addContent(buildKeyword(keyword));
        }

        // Ratings are written after overlapping ones are merged, so there can be fewer rating
        // elements than ratings on the clip.
        for (Rating rating : mergeRatings(clip2.getRatings())) {
            clipElement.addContent(buildRating(rating));
        }

        // A metadata element is added only when at least one of the five studio fields is
        // non-empty, and an md item only for each non-empty field.
        if (!Strings.isNullOrEmpty(clip2.getReel())
                || !Strings.isNullOrEmpty(clip2.getScene())
                || !Strings.isNullOrEmpty(clip2.getShot())
                || !Strings.isNullOrEmpty(clip2.getAngle())
                || !Strings.isNullOrEmpty(clip2.getCameraName())) {

            Element metadataElement = new Element(METADATA_TAG);
            if (!Strings.isNullOrEmpty(clip2.getReel())) metadataElement.addContent(buildMetadataItem(REEL_KEY, clip2.getReel()));
            if (!Strings.isNullOrEmpty(clip2.getScene())) metadataElement.addContent(buildMetadataItem(SCENE_KEY, clip2.getScene()));
            if (!Strings.isNullOrEmpty(clip2.getShot())) metadataElement.addContent(buildMetadataItem(SHOT_KEY, clip2.getShot()));
            if (!Strings.isNullOrEmpty(clip2.getAngle())) metadataElement.addContent(buildMetadataItem(ANGLE_KEY, clip2.getAngle()));
            if (!Strings.isNullOrEmpty(clip2.getCameraName())) metadataElement.addContent(buildMetadataItem(CAMERA_NAME_KEY, clip2.getCameraName()));

            clipElement.addContent(metadataElement);
        }

        return clipElement;
    }

    /**
     * Builds the single media element a clip holds, with every other lane as its child. With a
     * video range, a video element holds all audio elements; without one, the first audio element
     * becomes the container and loses its lane. The lane counter lives in a one-element array so
     * that buildLaneElements and its lambda decrement the same value.
     */
    private Element buildNestedClips(Clip2 clip2) {

        String clipId = clip2.getAsset().getId();
        TimeRange videoRange = clip2.getVideoRange();
        List<TimeRange> audioRanges = clip2.getAudioRanges();
        Element bestVideoElement = null;
        List<Element> audioElements = Lists.newArrayList();
        int[] currentAudoLane = { 0 };


        // With video present the counter starts at -1, so audio lanes run -1, -2, … below the
        // video element, which itself has no lane.
        if (videoRange != null) {
            currentAudoLane[0]--;
        }

        // Audio sources are numbered from 1; buildAudioElement writes srcID only for sources 2 and
        // up.
        for (int i = 1; i <= audioRanges.size(); i++) {
            audioElements.addAll(buildLaneElements(clipId, audioRanges.get(i - 1), currentAudoLane, i));
        }

        // For example, two mono ranges with video give a video element with audio children at
        // lanes -1 and -2, the second carrying srcID 2.
        if (videoRange != null) {
            bestVideoElement = buildVideoElement(clipId, videoRange);
            bestVideoElement.addContent(audioElements);

        } else if (audioElements.size() > 0) {
            // Without video, the first audio element took lane 0. Removing its lane attribute and
            // taking it out of the list makes it the parent of the other lanes: two mono ranges
            // give an audio element with no lane holding one child at lane -1.
            bestVideoElement = audioElements.get(0);
            bestVideoElement.removeAttribute(LANE_ATTR);
            audioElements.remove(bestVideoElement);
            bestVideoElement.addContent(audioElements);
        }
        return bestVideoElement;
    }

    private Element buildVideoElement(String clipId, TimeRange videoRange) {
        return buildRangeElement(VIDEO_TAG, clipId, videoRange);
    }

    /**
     * Turns one audio range into lane elements. Each element takes the current counter value and
     * lowers it by one, so the next range continues below.
     */
    private List<Element> buildLaneElements(String clipId, TimeRange audioRange, int[] currentAudoLane, int audioSource) {

        List<Element> audioElements = Lists.newArrayList();

        // combined and repeated audio sources collapse all channels into one lane/element.
        if (audioRange.isCombined() || audioRange.isRepeated()) {

            // Combined or repeated ranges become one element whose srcCh lists all channel numbers
            // and whose outCh lists their role names, both joined with ", " in the channel map's
            // order; for channels 1 and 2, srcCh is "1, 2". parseClip splits on the same
            // separator.
            String srcCh = Joiner.on(", ").join(audioRange.getChannels().keySet());
            ArrayList<String> outChannelNames = Lists.newArrayList();
            audioRange.getChannels().values().forEach(c -> outChannelNames.add(c.getName()));
            String outCh = Joiner.on(", ").join(outChannelNames);

            audioElements.add(buildAudioElement(clipId, audioRange, audioSource, currentAudoLane[0]--, srcCh, outCh));

        } else {

            if (audioRange.isMono()) {
                // A mono range writes a single element with srcCh 1 and no outCh.
                audioElements.add(buildAudioElement(clipId, audioRange, audioSource, currentAudoLane[0]--, "1", null));

            } else {
                // Otherwise each channel gets its own element and lane. For example, a two-channel
                // range starting at counter -1 yields lanes -1 and -2 and leaves the counter at
                // -3.
                audioRange.getChannels().forEach((srcCh, outCh) -> audioElements.add(buildAudioElement(clipId, audioRange, audioSource, currentAudoLane[0]--, String.valueOf(srcCh), String.valueOf(outCh.getName()))));
            }
        }
        return audioElements;
    }

    /**
     * Adds srcID, lane, srcCh and optional outCh to a range element for one audio lane.
     */
    private Element buildAudioElement(String clipId, TimeRange audioRange, int audioSource, int lane, String srcCh, String outCh) {

        Element audioElement = buildRangeElement(AUDIO_TAG, clipId, audioRange);
        if (audioSource > 1) {
            audioElement.setAttribute(SRC_ID_ATTR, String.valueOf(audioSource));
        }
        // the lane is always written
        audioElement.setAttribute(LANE_ATTR, String.valueOf(lane));
        audioElement.setAttribute(SRC_CHANNEL_ATTR, String.valueOf(srcCh));
        if (outCh != null) {
            audioElement.setAttribute(OUT_CHANNEL_ATTR, outCh);
        }
        return audioElement;
    }

    /**
     * Builds a video or audio element that references the asset. The start attribute repeats the
     * offset value and is left out when the offset equals RationalTime.ZERO; duration is always
     * written.
     */
    private Element buildRangeElement(String elementName, String clipId, TimeRange timeRange) {
        Element rangeElement = new Element(elementName);
        rangeElement.setAttribute(REF_ATTR, clipId);
        rangeElement.setAttribute(OFFSET_ATTR, TimeCodec.format(timeRange.getOffset()));
        if (!timeRange.getOffset().equals(RationalTime.ZERO)) {
            rangeElement.setAttribute(START_ATTR, TimeCodec.format(timeRange.getOffset()));
        }
        rangeElement.setAttribute(DURATION_ATTR, TimeCodec.format(timeRange.getDuration()));
        return rangeElement;
    }

    /**
     * Merges ratings whose spans overlap or touch, directly or through a chain, into one rating
     * spanning the whole group. Its kind is FAVORITE when any member's value matches FAVORITE's
     * string form ignoring case, otherwise REJECT. Notes and names of the members are joined with
     * ", " in start order, skipping empty ones.
     */
    @Nonnull
    private List<Rating> mergeRatings(Collection<Rating> ratings) {

        String joiner = ", ";
        List<Rating> merged = Lists.newArrayList();
        // Tracks every rating already folded into an output rating, so later members of a group
        // are skipped and the loop can stop once all are covered.
        Set<Rating> merged_ = Sets.newHashSet();

        for (Rating rating : ratings) {
            if (merged_.containsAll(ratings)) {
                break;
            } else if (merged_.contains(rating)) {
                continue;
            }
            // findRelated's result always holds at least the rating itself, so a rating with no
            // neighbours also takes the merge branch and is rebuilt with its own start and
            // duration.
            Set<Rating> related = findRelated(rating, ratings);
            if (related.isEmpty()) {
                merged.add(rating);
                merged_.add(rating);
            } else {
                // For example, ratings at 0s for 10s (favorite, note a) and at 5s for 10s (reject,
                // note b) give earliest start 0s and latest end 15s, so one FAVORITE rating at 0s
                // lasting 15s with note "a, b".
                Pair<RationalTime, RationalTime> range = computeRange(related);
                // When the group has no start or no duration, the missing side falls back to zero
                // in the timebase of the current rating.
                Rating newRating = new Rating(range.first != null ? range.first : RationalTime.zeroIn(rating.getStart().timebase), range.second != null ? range.second : RationalTime.zeroIn(rating.getDuration().timebase),
                        related.stream().anyMatch(r -> Rating.RatingKind.FAVORITE.toString().equalsIgnoreCase(r.getValue())) ? Rating.RatingKind.FAVORITE : Rating.RatingKind.REJECT,
                        related.stream().sorted(Comparator.comparing(Rating::getStart)).map(Rating::getNote).filter(t -> !Strings.isNullOrEmpty(t)).collect(Collectors.joining(joiner)));
                // With no non-empty names this sets an empty string, which buildRating leaves out.
                newRating.setName(related.stream().sorted(Comparator.comparing(Rating::getStart)).map(Rating::getName).filter(t -> !Strings.isNullOrEmpty(t)).collect(Collectors.joining(joiner)));
                merged.add(newRating);
                merged_.addAll(related);
            }
        }
        return merged;
    }

    /**
     * Collects t and every mark linked to it through a chain of overlaps, recursing from each
     * overlapping mark. A mark whose start equals another's end still counts, since only a
     * strictly later start or strictly earlier end excludes it. For example, A 0–5, B 4–8 and C
     * 7–10 all end up together, although A and C do not meet.
     */
    @Nonnull
    private <T extends TimedMark> Set<T> findRelated(T t, Collection<T> others) {

        Set<T> all = Sets.newHashSet(others);
        Set<T> related = Sets.newHashSet();
        all.remove(t);
        related.add(t);

        if (all.isEmpty()) {
            return related;
        }

        RationalTime tStart = t.getStart();
        // End is start plus duration. With no start, the duration alone serves as end; with no
        // duration the end is null, and that side of the overlap test then cannot exclude
        // anything.
        RationalTime tEnd = tStart != null ? t.getDuration() != null ? tStart.plus(t.getDuration()) : null : t.getDuration();

        for (T t_ : all) {
            if (related.contains(t_)) {
                continue;
            }
            RationalTime t_Start = t_.getStart();
            RationalTime t_End = t_Start != null ? t_.getDuration() != null ? t_Start.plus(t_.getDuration()) : null : t_.getDuration();

            // skip marks that start after or end before this one
            if ((t_Start != null && tEnd != null && t_Start.compareValue(tEnd) > 0)
                    || (t_End != null && tStart != null && t_End.compareValue(tStart) < 0)
            ) {
                continue;
            }
            // The recursive call works on the set without t, so each level removes one mark and
            // the recursion ends.
            related.addAll(findRelated(t_, all));
        }
        return related;
    }

    /**
     * Returns the earliest start and the span up to the latest end, compared with compareValue.
     * For A 0–5, B 4–8 and C 7–10 this is start 0 and span 10. An empty set gives two nulls; when
     * no mark has a start, the latest end is returned as the span.
     */
    @Nonnull
    private <T extends TimedMark> Pair<RationalTime, RationalTime> computeRange(Set<T> others) {
        if (others.isEmpty()) {
            return Pair.of(null, null);
        }

        RationalTime min = others.stream()
                .filter(t -> t.getStart() != null)
                .map(TimedMark::getStart)
                .min(RationalTime::compareValue).orElse(null);

        RationalTime max = others.stream()
                .filter(t -> t.getDuration() != null)
                .map(r -> r.getStart() != null ? r.getStart().plus(r.getDuration()) : r.getDuration())
                .max(RationalTime::compareValue).orElse(null);

        return Pair.of(min, max != null ?  min != null ? max.minus(min) : max : null);
    }

    private Element buildMarker(Marker2 marker) {
        return buildTimedElement(MARKER_TAG, marker);
    }

    private Element buildRating(Rating rating) {
        Element result = buildTimedElement(RATING_TAG, rating);
        if (!Strings.isNullOrEmpty(rating.getName())) {
            result.setAttribute(NAME_ATTR, rating.getName());
        }
        return result;
    }

    /**
     * Besides building the element, records the keyword's value in the shared set so addClips can
     * write a keyword-collection for it.
     */
    private Element buildKeyword(Keyword keyword) {
        Element result = buildTimedElement(KEYWORD_TAG, keyword);
        keywordCollections.add(keyword.getValue());
        return result;
    }

    /**
     * Writes the attributes shared by markers, keywords and ratings: start always, duration only
     * when set and not RationalTime.ZERO, value when non-null, note when non-empty. Leaving out a
     * zero duration matches parseTimedRange, which reads a missing duration as zero.
     */
    private Element buildTimedElement(@Nonnull String kind, @Nonnull TimedMark timed) {
        Element timedElement = new Element(kind);
        timedElement.setAttribute(START_ATTR, TimeCodec.format(timed.getStart()));
        if (timed.getDuration() != null && !RationalTime.ZERO.equals(timed.getDuration())) {
            timedElement.setAttribute(DURATION_ATTR, TimeCodec.format(timed.getDuration()));
        }
        if (timed.getValue() != null) {
            timedElement.setAttribute(VALUE_ATTR, timed.getValue());
        }
        if (!Strings.isNullOrEmpty(timed.getNote())) {
            timedElement.setAttribute(NOTE_ATTR, timed.getNote());
        }
        return timedElement;
    }

    /**
     * Parses a root element into a document. The version is read first, because it decides whether
     * import options are read and where resources and events are found.
     */
    public FcpxmlDocument parseFcpxml(Element element) {

        String versionNumber = element.getAttribute(VERSION_ATTR).getValue();
        if (!Strings.isNullOrEmpty(versionNumber)) {
            // Cuts the version at the first character that is neither a digit nor a dot, e.g.
            // "1.8beta" becomes "1.8".
            versionNumber = versionNumber.replaceAll("[^.0-9].*", "");
        }
        fcpxmlVersion = Version.parse(versionNumber);

        List<ImportOption> importOptions = null;
        // Import options are read only from version 1.3 on.
        if (fcpxmlVersion.compareVersion(new Version(1, 3, 0)) >= 0) {
            Element importOptionsElement = element.getChild(IMPORT_OPTIONS_TAG);
            if (importOptionsElement != null) {
                importOptions = parseImportOptions(importOptionsElement);
            }
        }

        // The trailing underscore separates the model's version enum from the field of the same
        // name. An unknown version aborts with a RuntimeException naming the first two version
        // parts.
        FcpxmlDocument.FcpxmlVersion fcpxmlVersion_ = FcpxmlDocument.FcpxmlVersion.fromVersion(fcpxmlVersion);
        if (fcpxmlVersion_ == null) {
            throw new RuntimeException("FCPX XML Version " + fcpxmlVersion.toTruncatedString(2) + " not supported");
        }

        FcpxmlDocument fcpxmlDocument;
        // Import options are passed to the constructor only when at least one was read.
        if ((importOptions != null && !importOptions.isEmpty())) {
            fcpxmlDocument = new FcpxmlDocument(fcpxmlVersion_, importOptions.toArray(new ImportOption[importOptions.size()]));
        } else {
            fcpxmlDocument = new FcpxmlDocument(fcpxmlVersion_);
        }

        // From fcpxml 1.4 on, formats and assets are located at the root element
        // instead of inside a project element
        if (fcpxmlVersion.compareVersion(new Version(1, 4, 0)) >= 0) {

            // Formats are added before assets because parseAsset falls back on the document's
            // formats when an asset names none. A failing asset is logged and skipped, but an
            // exception from parseFormat is not caught and ends the parse.
            Element resources = element.getChild(RESOURCES_TAG);

            for (Element formatElement : resources.getChildren(FORMAT_TAG)) {
                fcpxmlDocument.addFormat(parseFormat(formatElement));
            }

            for (Element assetElement : resources.getChildren(ASSET_TAG)) {
                try {
                    fcpxmlDocument.addAsset(parseAsset(fcpxmlDocument, assetElement));
                } catch (ValueParseException e) {
                    logger.debug("Could not deserialize asset.", e);
                }
            }

            // Events are read both from library elements and straight from the root, library ones
            // first.
            for (Element libraryElement : element.getChildren(LIBRARY_TAG)) {
                for (Element eventElement : libraryElement.getChildren(EVENT_TAG)) {
                    fcpxmlDocument.addEvent(parseEvent(fcpxmlDocument, eventElement));
                }
            }

            for (Element eventElement : element.getChildren(EVENT_TAG)) {
                fcpxmlDocument.addEvent(parseEvent(fcpxmlDocument, eventElement));
            }

        } else {

            // older versions keep resources and clips inside project elements
            for (Element projectElement : element.getChildren(PROJECT_TAG)) {

                // Each project carries its own resources block, and the formats and assets of all
                // projects go into the one document.
                for (Element formatElement : projectElement.getChild(RESOURCES_TAG).getChildren(FORMAT_TAG)) {
                    fcpxmlDocument.addFormat(parseFormat(formatElement));
                }

                for (Element assetElement : projectElement.getChild(RESOURCES_TAG).getChildren(ASSET_TAG)) {
                    try {
                        fcpxmlDocument.addAsset(parseAsset(fcpxmlDocument, assetElement));
                    } catch (ValueParseException e) {
                        logger.debug("Could not deserialize asset.", e);
                    }
                }
                // The project element itself is parsed as an event, taking the project's name and
                // its clip and asset-clip children.
                fcpxmlDocument.addEvent(parseEvent(fcpxmlDocument, projectElement));
            }
        }

        // Clips and asset-clips placed directly under the root are added to the document outside
        // any event. A clip that throws anything is logged and skipped rather than failing the
        // parse.
        element.getChildren(CLIP_TAG).forEach(c -> {
            try {
                fcpxmlDocument.addClip(parseClip(fcpxmlDocument, c));
            } catch (Exception e) {
                logger.warn("Could not add clip to document.", e);
            }
        });

        element.getChildren(ASSET_CLIP_TAG).forEach(c -> {
            try {
                fcpxmlDocument.addClip(parseAssetClip(fcpxmlDocument, c));
            } catch (Exception e) {
                logger.warn("Could not add clip to document.", e);
            }
        });

        return fcpxmlDocument;
    }

    /**
     * Reads each option's key and value; a missing attribute reaches ImportOption.keyOf or the
     * constructor as null.
     */
    private ArrayList<ImportOption> parseImportOptions(Element importOptionsElement) {
        ArrayList<ImportOption> options = new ArrayList<>();
        for (Element optionElement : importOptionsElement.getChildren(OPTION_TAG)) {
            ImportOption.Key key = ImportOption.keyOf(optionElement.getAttributeValue(KEY_ATTR));
            String value = optionElement.getAttributeValue(VALUE_ATTR);
            options.add(new ImportOption(key, value));
        }
        return options;
    }

    /**
     * Parses a format element. A missing id throws; a missing name becomes "Format" plus the
     * upper-cased id, e.g. id r1 gives "FormatR1".
     */
    @SneakyThrows
    private VideoFormat parseFormat(Element formatElement) {
        final String id;

        id = formatElement.getAttributeValue(ID_ATTR);
        if (id == null) {
            throw new ValueParseException("ID attribute missing in format");
        }
        final String name;
        if (formatElement.getAttribute(NAME_ATTR) != null) {
            name = formatElement.getAttributeValue(NAME_ATTR);
        } else {
            name = "Format" + id.toUpperCase();
        }

        RationalTime frameDuration = null;
        ScanType fieldOrder = null;

        if (formatElement.getAttribute(FRAME_DURATION_ATTR) != null) {
            frameDuration = TimeCodec.parse(formatElement.getAttributeValue(FRAME_DURATION_ATTR));
        }
        if (formatElement.getAttribute(FIELD_ORDER_ATTR) != null) {
            fieldOrder = VideoFormat.fieldOrderOf(formatElement.getAttributeValue(FIELD_ORDER_ATTR));
        }

        Attribute widthAttribute = formatElement.getAttribute(WIDTH_ATTR);
        Attribute heightAttribute = formatElement.getAttribute(HEIGHT_ATTR);
        Attribute paspVAttribute = formatElement.getAttribute(PASP_V_ATTR);
        Attribute paspHAttribute = formatElement.getAttribute(PASP_H_ATTR);

        int width;
        int height;
        int paspV;
        int paspH;
        try {
            // Defaults mirror what buildFormat leaves out, size 0 and pixel aspect 1, so a format
            // written without these attributes reads back unchanged. A non-integer value is
            // rethrown as ValueParseException.
            width = widthAttribute != null ? widthAttribute.getIntValue() : 0;
            height = heightAttribute != null ? heightAttribute.getIntValue() : 0;
            paspV = paspVAttribute != null ? paspVAttribute.getIntValue() : 1;
            paspH = paspHAttribute != null ? paspHAttribute.getIntValue() : 1;
        } catch (DataConversionException e) {
            throw new ValueParseException("error reading format attributes ", e);
        }
        return new VideoFormat(id, name, frameDuration, fieldOrder, width, height, paspV, paspH);
    }

    /**
     * Parses an asset element into a MediaAsset. Its exceptions leave to parseFcpxml, which logs
     * and skips the asset on ValueParseException.
     */
    @SneakyThrows
    private MediaAsset parseAsset(FcpxmlDocument doc, Element assetElement) {

        String id = assetElement.getAttributeValue(ID_ATTR);
        if (id == null) {
            throw new ValueParseException("ID attribute missing in asset");
        }

        String name = assetElement.getAttributeValue(NAME_ATTR);

        URI src;
        try {
            String srcString = null;
            // Without a src attribute, the src of a media-rep child whose kind is original-media
            // is used; if several match, the last one wins.
            if (assetElement.getAttribute(SRC_ATTR) == null) {
                for (Element mediaRep : assetElement.getChildren(MEDIA_REP_TAG)) {
                    if (mediaRep.getAttribute(KIND_ATTR) != null) {
                        if (ORIGINAL_MEDIA_KIND.equals(mediaRep.getAttributeValue(KIND_ATTR))) {
                            srcString = mediaRep.getAttributeValue(SRC_ATTR).trim();
                        }
                    }
                }
            } else {
                srcString = assetElement.getAttributeValue(SRC_ATTR).trim();
            }

            // With no usable src, the name becomes a root path, e.g. name clip.mov gives
            // "/clip.mov". A name with a space, such as "a b", is not a valid URI and ends in
            // ValueParseException.
            if (Strings.isNullOrEmpty(srcString)) {
                if (Strings.isNullOrEmpty(name)) {
                    throw new ValueParseException("Neither asset src nor name found for asset ID " + id);
                }
                srcString = "/" + name;
                logger.debug("Asset src attribute empty. Using asset name '{}' as src", name);
            }
            src = new URI(srcString);
            // convert the path into a file URI
            src = new File(src.getPath()).toURI();
        } catch (URISyntaxException e) {
            throw new ValueParseException("error parsing source from asset ", e);
        }

        // Without a format attribute, the first format for which isVideo holds is taken, otherwise
        // the document's first format; this relies on formats having been parsed before assets.
        String formatId;
        if (assetElement.getAttribute(FORMAT_ATTR) != null) {
            formatId = assetElement.getAttributeValue(FORMAT_ATTR);
        } else {
            // if we don't have the format ID fallback on first video format instead
            formatId = doc.getFormats().stream().filter(VideoFormat::isVideo).findFirst().orElse(doc.getFormats().get(0)).getId();
        }

        MediaAsset mediaAsset = new MediaAsset(id, name, src, formatId);

        // Start and duration are read only when present and otherwise left unset here.
        if (assetElement.getAttribute(START_ATTR) != null) {
            mediaAsset.setStart(TimeCodec.parse(assetElement.getAttributeValue(START_ATTR)));
        }
        if (assetElement.getAttribute(DURATION_ATTR) != null) {
            mediaAsset.setDuration(TimeCodec.parse(assetElement.getAttributeValue(DURATION_ATTR)));
        }

        try {
            // hasVideo is true for any positive integer. Each numeric attribute that fails to
            // parse is rethrown as ValueParseException.
            if (assetElement.getAttribute(HAS_VIDEO_ATTR) != null) {
                mediaAsset.setHasVideo(assetElement.getAttribute(HAS_VIDEO_ATTR).getIntValue() > 0);
            }
        } catch (DataConversionException e) {
            throw new ValueParseException("error converting videoSources to integer ", e);
        }
        try {
            if (assetElement.getAttribute(AUDIO_SOURCES_ATTR) != null) {
                mediaAsset.setAudioSources(assetElement.getAttribute(AUDIO_SOURCES_ATTR).getIntValue());
            }
        } catch (DataConversionException e) {
            throw new ValueParseException("error converting audioSources to integer ", e);
        }
        try {
            if (assetElement.getAttribute(AUDIO_CHANNELS_ATTR) != null) {
                mediaAsset.setAudioChannels(assetElement.getAttribute(AUDIO_CHANNELS_ATTR).getIntValue());
            }
        } catch (DataConversionException e) {
            throw new ValueParseException("error converting audioChannels to integer ", e);
        }
        try {
            if (assetElement.getAttribute(AUDIO_RATE_ATTR) != null) {
                mediaAsset.setAudioRate(assetElement.getAttribute(AUDIO_RATE_ATTR).getIntValue());
            }
        } catch (DataConversionException e) {
            throw new ValueParseException("error converting audio rate to integer ", e);
        }

        // metadata
        Element metadataElement = assetElement.getChild(METADATA_TAG);
        // Only the camera-name md item is read; if it appears more than once, the last value wins.
        if (metadataElement != null) {
            metadataElement.getChildren(METADATA_ITEM_TAG).stream()
                    .filter(e -> Objects.equals(e.getAttributeValue(KEY_ATTR), CAMERA_NAME_KEY))
                    .forEach(e -> mediaAsset.setCameraName(e.getAttributeValue(VALUE_ATTR)));
        }
        return mediaAsset;
    }

    /**
     * Builds an event from an event element or, for older versions, a project element. A missing
     * name is replaced by one the document generates.
     */
    private Event parseEvent(FcpxmlDocument doc, Element eventElement) {

        String name = eventElement.getAttributeValue(NAME_ATTR);
        if (name == null) {
            name = doc.generateEventName();
            logger.warn("Event has no name attribute. generated name {}", name);
        }
        Event event = new Event(doc, name);

        // import each clip
        for (Element clipElement : eventElement.getChildren(ASSET_CLIP_TAG)) {
            // Asset-clips are added before clips, so within an event all asset-clips precede all
            // clips, whatever their order in the file. An exception from one clip skips only that
            // clip.
            try {
                event.addClip(parseAssetClip(doc, clipElement));
            } catch (Exception e) {
                logger.warn("Could not add clip to document.", e);
            }
        }

        for (Element clipElement : eventElement.getChildren(CLIP_TAG)) {
            try {
                event.addClip(parseClip(doc, clipElement));
            } catch (Exception e) {
                logger.warn("Could not add clip to document.", e);
            }
        }
        return event;
    }

    /**
     * Parses an asset-clip. Format and asset are looked up by id and stay null when nothing
     * matches. Duration is set to zero and the clip gets no video or audio ranges, matching
     * buildClip, which writes none for asset-clips.
     */
    private Clip2 parseAssetClip(FcpxmlDocument doc, Element element) {

        String name = element.getAttributeValue(NAME_ATTR);
        String formatId = element.getAttributeValue(FORMAT_ATTR);

        VideoFormat format = doc.getFormats().stream().filter(f -> f.getId().equals(formatId)).findFirst().orElse(null);
        String assetRef = element.getAttributeValue(REF_ATTR);
        MediaAsset asset = doc.getAssets().stream().filter(a -> a.getId().equals(assetRef)).findFirst().orElse(null);
        RationalTime duration = RationalTime.ZERO;

        Clip2 clip2 = new Clip2(name, format, asset, duration, null);
        Element noteElement = element.getChild(NOTE_TAG);
        if (noteElement != null) {
            clip2.setNote(noteElement.getTextTrim());
        }

        Element metadataElement = element.getChild(METADATA_TAG);
        if (metadataElement != null) {
            for (Element mdElement : metadataElement.getChildren(METADATA_ITEM_TAG)) {
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), ANGLE_KEY)) {
                    clip2.setAngle(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), REEL_KEY)) {
                    clip2.setReel(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), SCENE_KEY)) {
                    clip2.setScene(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), SHOT_KEY)) {
                    clip2.setShot(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), CAMERA_NAME_KEY)) {
                    clip2.setCameraName(mdElement.getAttributeValue(VALUE_ATTR));
                }
            }
        }

        for (Element markerElement : element.getChildren(MARKER_TAG)) {
            RationalTime markerDuration;
            // The marker duration passed on is one frame of the clip's format, or else one sample
            // at the asset's audio rate, or else one tick. parseTimedRange turns a marker whose
            // duration equals it into a zero-length marker: with frame duration 1001/30000s, a
            // marker of 1001/30000s gets duration zero.
            if (format != null && format.getFrameDuration() != null) {
                markerDuration = format.getFrameDuration();
            } else {
                // without a frame duration, fall back to one audio sample of the asset
                markerDuration = asset != null ? RationalTime.ofRational(1L, asset.getAudioRate()) : RationalTime.ofTicks(1L);
            }
            clip2.addMarker(parseMarker(markerElement, markerDuration));
        }
        element.getChildren(RATING_TAG).forEach(e -> clip2.addRating(parseRating(e)));

        // import each keyword
        for (Element keywordElement : element.getChildren(KEYWORD_TAG)) {
            // One keyword element can hold several comma-separated values, each becoming its own
            // Keyword.
            List<Keyword> fcpKeywords = parseKeywords(keywordElement);
            fcpKeywords.forEach(clip2::addKeyword);
        }
        return clip2;
    }

    /**
     * Parses a clip with nested media, the reverse of buildNestedClips. A video child is
     * preferred; otherwise an audio child serves as the container. Iterables.find throws
     * NoSuchElementException when the referenced asset or format is absent, and parseEvent or
     * parseFcpxml then skips the clip.
     */
    private Clip2 parseClip(FcpxmlDocument doc, Element element) {

        String name = element.getAttributeValue(NAME_ATTR);
        Element mediaElement;
        boolean isVideoMediaClip;
        if (element.getChild(VIDEO_TAG) != null) {
            mediaElement = element.getChild(VIDEO_TAG);
            isVideoMediaClip = true;
        } else if (element.getChild(AUDIO_TAG) != null) {
            mediaElement = element.getChild(AUDIO_TAG);
            isVideoMediaClip = false;
        } else {
            mediaElement = null;
            isVideoMediaClip = false;
        }
        MediaAsset asset = null;
        RationalTime duration = TimeCodec.parse(element.getAttributeValue(DURATION_ATTR));
        TimeRange clipVideoRange = null;

        List<TimeRange> clipAudioRanges = Lists.newArrayList();

        if (mediaElement != null) {
            String assetId = mediaElement.getAttributeValue(REF_ATTR);
            asset = Iterables.find(doc.getAssets(), input -> input.getId().equals(assetId));

            List<Element> mediaElements = new ArrayList<>();
            // For video, only the audio children are lanes. The video element gives the clip's
            // video range, with a missing offset taken as zero in the duration's timebase.
            if (isVideoMediaClip) {
                RationalTime videoDuration = TimeCodec
                        .parse(mediaElement.getAttributeValue(DURATION_ATTR));
                RationalTime videoOffset;
                if (mediaElement.getAttribute(OFFSET_ATTR) != null) {
                    videoOffset = TimeCodec
                            .parse(mediaElement.getAttributeValue(OFFSET_ATTR));
                } else {
                    videoOffset = RationalTime.zeroIn(videoDuration.timebase);
                }

                clipVideoRange = new TimeRange(videoOffset, videoDuration);
                List<Element> audioMediaElements = mediaElement.getChildren(AUDIO_TAG);
                mediaElements.addAll(audioMediaElements);
            } else {
                // For an audio container, the container itself is the first lane and its audio
                // children follow, matching how buildNestedClips nests lanes when there is no
                // video.
                if (mediaElement != null) {
                    mediaElements.add(mediaElement);
                    mediaElements.addAll(mediaElement.getChildren(AUDIO_TAG));
                }
            }

            // Each lane element becomes one TimeRange, in element order; srcID and lane attributes
            // are not read.
            for (Element audElement : mediaElements) {
                RationalTime audDuration = TimeCodec
                        .parse(audElement.getAttributeValue(DURATION_ATTR));
                RationalTime audOffset;
                if (audElement.getAttribute(OFFSET_ATTR) != null) {
                    audOffset = TimeCodec
                            .parse(audElement.getAttributeValue(OFFSET_ATTR));
                } else {
                    audOffset = RationalTime.zeroIn(audDuration.timebase);
                }
                TimeRange range = new TimeRange(audOffset, audDuration);

                String srcChString = audElement.getAttributeValue(SRC_CHANNEL_ATTR);
                String outChString = audElement.getAttributeValue(OUT_CHANNEL_ATTR);

                if (srcChString != null) {
                    // srcCh and outCh are split on ", " and paired by position: srcCh "1, 2" with
                    // outCh "L" maps channel 1 to the role named L and channel 2 to OTHERS. A
                    // separator without the space leaves "1,2" as one token; Integer.valueOf then
                    // throws and the clip is skipped.
                    Iterable<String> srcCh = Splitter.on(", ").split(srcChString);
                    Iterator<String> outCh = null;
                    if (outChString != null) {
                        outCh = Splitter.on(", ").split(outChString).iterator();
                    }
                    for (String srcChannel : srcCh) {

                        // Each channel takes the outCh name at the same position; without one it gets the OTHERS role.
                        TimeRange.ChannelRole chdef = outCh == null || !outCh.hasNext() ? TimeRange.ChannelRole.OTHERS : TimeRange.ChannelRole.fromName(outCh.next());
                        range.addChannel(Integer.valueOf(srcChannel), chdef);
                    }
                }
                clipAudioRanges.add(range);
            }
        }
        // The clip's format is the one its asset names, not a format attribute on the clip.
        String formatId = asset.getFormatId();
        final VideoFormat format = Iterables.find(doc.getFormats(),
                input -> input.getId().equals(formatId));

        Clip2 assetClip = new Clip2(name, format, asset, duration, clipVideoRange);
        clipAudioRanges.forEach(assetClip::addAudioRange);

        // import clip note
        Element noteElement = element.getChild(NOTE_TAG);
        if (noteElement != null) {
            assetClip.setNote(noteElement.getTextTrim());
        }

        Element metadataElement = element.getChild(METADATA_TAG);
        if (metadataElement != null) {
            for (Element mdElement : metadataElement.getChildren(METADATA_ITEM_TAG)) {
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), ANGLE_KEY)) {
                    assetClip.setAngle(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), REEL_KEY)) {
                    assetClip.setReel(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), SCENE_KEY)) {
                    assetClip.setScene(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), SHOT_KEY)) {
                    assetClip.setShot(mdElement.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(mdElement.getAttributeValue(KEY_ATTR), CAMERA_NAME_KEY)) {
                    assetClip.setCameraName(mdElement.getAttributeValue(VALUE_ATTR));
                }
            }
        }

        for (Element markerElement : element.getChildren(MARKER_TAG)) {

            RationalTime markerDuration;
            // Video clips use the format's frame duration as the single-frame marker length; audio
            // clips use one sample at the asset's audio rate.
            if (isVideoMediaClip) {
                markerDuration = format.getFrameDuration();
            } else {
                // audio clips fall back to one audio sample of the asset
                markerDuration = asset != null ? RationalTime.ofRational(1L, asset.getAudioRate()) : RationalTime.ofTicks(1L);
            }
            assetClip.addMarker(parseMarker(markerElement, markerDuration));
        }
        element.getChildren(RATING_TAG).forEach(e -> assetClip.addRating(parseRating(e)));

        // import each keyword
        for (Element keywordElement : element.getChildren(KEYWORD_TAG)) {
            List<Keyword> fcpKeywords = parseKeywords(keywordElement);
            fcpKeywords.forEach(assetClip::addKeyword);
        }
        return assetClip;
    }

    /**
     * Returns null when the marker has no start, otherwise a Marker2 with the fields
     * parseTimedRange read.
     */
    private Marker2 parseMarker(Element markerElement, RationalTime markerDuration) {
        Marker2 marker = null;
        TimedMark timedRange = parseTimedRange(markerElement, markerDuration);
        if (timedRange != null) {
            marker = new Marker2(timedRange.getStart(), timedRange.getDuration(), timedRange.getValue(), timedRange.getNote());
        }
        return marker;
    }

    /**
     * Splits the value on commas and trims each part, so "a, b" gives keywords a and b sharing
     * start, duration and note. A missing start or an empty value gives an empty list.
     */
    private List<Keyword> parseKeywords(Element keywordElement) {
        List<Keyword> keywords;
        TimedMark timedRange = parseTimedRange(keywordElement, null);
        if (timedRange != null && !Strings.isNullOrEmpty(timedRange.getValue())) {
            keywords = Arrays.stream(timedRange.getValue().split(","))
                    .map(k -> new Keyword(timedRange.getStart(), timedRange.getDuration(), k.trim(), timedRange.getNote()))
                    .collect(Collectors.toList());
        } else {
            keywords = Collections.emptyList();
        }
        return keywords;
    }

    /**
     * A missing value means FAVORITE; otherwise the upper-cased value must name a RatingKind, e.g.
     * "reject" gives REJECT. An unknown value makes valueOf throw IllegalArgumentException, which
     * skips the whole clip.
     */
    private Rating parseRating(Element ratingElement) {
        Rating rating = null;
        TimedMark timedRange = parseTimedRange(ratingElement, null);
        if (timedRange != null) {
            rating = new Rating(timedRange.getStart(), timedRange.getDuration(), timedRange.getValue() == null ? Rating.RatingKind.FAVORITE : Rating.RatingKind.valueOf(timedRange.getValue().toUpperCase()) , timedRange.getNote());
            if (ratingElement.getAttribute(NAME_ATTR) != null) {
                rating.setName(ratingElement.getAttributeValue(NAME_ATTR));
            }
        }
        return rating;
    }

    /**
     * Reads the start, duration, value and note shared by markers, keywords and ratings. A missing
     * start logs a warning and returns null. A missing duration, or one equal to the given
     * single-frame duration, becomes zero in the start's timebase; an empty value or note becomes
     * null.
     */
    private TimedMark parseTimedRange(Element markerElement, RationalTime markerDuration) {
        RationalTime markerStart = TimeCodec.parse(markerElement.getAttributeValue(START_ATTR));
        RationalTime tDuration;
        if (markerStart == null) {
            logger.warn("Cannot handle range based marks without start attribute: {}.", markerElement.toString());
            return null;
        }

        if (markerElement.getAttribute(DURATION_ATTR) != null) {
            tDuration = TimeCodec.parse(markerElement.getAttributeValue(DURATION_ATTR));
            if (markerDuration != null && markerDuration.equals(tDuration)) {
                tDuration = RationalTime.zeroIn(markerStart.timebase);
            }
        } else {
            tDuration = RationalTime.zeroIn(markerStart.timebase);
        }

        String value = markerElement.getAttributeValue(VALUE_ATTR);
        String note = markerElement.getAttributeValue(NOTE_ATTR);

        return new TimedMark(markerStart, tDuration, Strings.isNullOrEmpty(value) ? null : value, Strings.isNullOrEmpty(note) ? null : note);
    }

    /**
     * Builds one md item with key and value attributes, used for asset and clip metadata.
     */
    private Element buildMetadataItem(String key, String value) {
        Element mdElement = new Element(METADATA_ITEM_TAG);
        mdElement.setAttribute(KEY_ATTR, key);
        mdElement.setAttribute(VALUE_ATTR, value);
        return mdElement;
    }
}
