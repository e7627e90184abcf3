/*
 * Converts a Project model to FCPXML element trees and back. Writing starts at buildRoot, which
 * records the project version, then emits import options, a resources block of formats and assets,
 * and either clips directly under the root (flat projects) or a library of events. Reading starts
 * at parseProject, which records the document version, picks a version spec, and reads formats
 * before assets, then events, then root-level clips. The version field decides in buildClip
 * whether clip or asset-clip elements are written, so buildRoot or parseProject must run first.
 * Keyword labels written by buildKeyword stay in the keywords set across calls, and every later
 * addClips lists all of them.
 */
package de.lanteno.apple.clip;

import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.fcpxml.MediaSource;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.SettingEntry;
import de.lanteno.apple.fcpxml.SettingKey;
import de.lanteno.apple.fcpxml.VideoFormat;
import com.beust.jcommander.internal.Lists;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.base.Version;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlElementCodec;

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

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between Project and FCPXML element trees. The document version and the collected
 * keyword names live on the instance, so all calls on one instance share that state.
 */
public class FcpxmlCodec extends XmlElementCodec {

    /**
     * Root element name checked as the FCPXML root; FILE_TYPE reuses the same text for the file
     * type.
     */
    public static final String ROOT_TAG = "fcpxml";
    public static final String FILE_TYPE = "fcpxml";

    private static final String IMPORT_OPTIONS_TAG = "import-options";
    private static final String OPTION_TAG = "option";
    private static final String RESOURCES_TAG = "resources";
    private static final String FORMAT_TAG = "format";
    private static final String ASSET_TAG = "asset";
    private static final String LIBRARY_TAG = "library";
    private static final String EVENT_TAG = "event";
    private static final String CLIP_TAG = "clip";
    private static final String ASSET_CLIP_TAG = "asset-clip";
    private static final String NOTE_TAG = "note";
    private static final String VIDEO_TAG = "video";
    private static final String AUDIO_TAG = "audio";
    private static final String MARKER_TAG = "marker";
    private static final String KEYWORD_TAG = "keyword";
    private static final String KEYWORD_COLLECTION_TAG = "keyword-collection";
    private static final String METADATA_TAG = "metadata";
    private static final String MD_TAG = "md";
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
    private static final String SRC_CH_ATTR = "srcCh";
    private static final String OUT_CH_ATTR = "outCh";
    private static final String FORMAT_ATTR = "format";
    private static final String OFFSET_ATTR = "offset";
    private static final String DURATION_ATTR = "duration";
    private static final String START_ATTR = "start";
    private static final String LANE_ATTR = "lane";
    private static final String AUDIO_RATE_ATTR = "audioRate";

    /**
     * Metadata keys for md entries: the camera name belongs to assets, while reel, scene, shot and
     * angle belong to clips; each parser compares keys by exact string.
     */
    private static final String CAMERA_NAME_KEY = "com.apple.proapps.mio.cameraName";
    private static final String REEL_KEY = "com.apple.proapps.studio.reel";
    private static final String SCENE_KEY = "com.apple.proapps.studio.scene";
    private static final String SHOT_KEY = "com.apple.proapps.studio.shot";
    private static final String ANGLE_KEY = "com.apple.proapps.studio.angle";

    /**
     * Set by buildRoot and parseProject and read by buildClip, which needs it to choose between
     * clip and asset-clip elements.
     */
    private Version version;

    /**
     * Labels gathered by buildKeyword while clips are built; addClips turns every entry into a
     * keyword-collection element after the clips it writes.
     */
    private final Set<String> keywords = new HashSet<>();

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * The version is stored before any clip is built because buildClip reads it. The version
     * attribute keeps only major and minor, so a project at 1.8.0 writes "1.8". Import options are
     * written only when present and the project is not flat.
     */
    public Element buildRoot(final Project project) {
        this.version = project.getVersion();
        // Wurzelelement
        Element root = new Element(ROOT_TAG);
        root.setAttribute(VERSION_ATTR, project.getVersion().getMajor() + "." + project.getVersion().getMinor());
        if(!project.getImportOptions().isEmpty() && !project.isFlat()) {
            root.addContent(buildImportOptions(project.getImportOptions()));
        }
        root.addContent(new Comment(" resources "));
        Element resources = new Element(RESOURCES_TAG);
        for (VideoFormat format: project.getFormats()) {
            resources.addContent(buildFormat(format));
        }
        for (MediaSource asset : project.getAssets()) {
            resources.addContent(buildAsset(asset));
        }
        root.addContent(resources);
        if (project.isFlat()) {
            // A flat project has no library or events: clips from all events are gathered into a
            // Set and written under the root, so their order follows set iteration rather than
            // event order, and clips that are equal by equals are written once.
            addClips(root, project.getEvents().stream().flatMap(e -> e.getClips().stream())
                    .collect(Collectors.toSet()));
        } else {
            Element library = new Element(LIBRARY_TAG);
            for (SequenceGroup event: project.getEvents()) {
                library.addContent(buildEvent(event));
            }
            root.addContent(library);
        }
        return root;
    }

    /**
     * Wraps the element from buildRoot in a document, so it also sets the version used by later
     * buildClip calls.
     */
    public Document buildDocument(final Project project) {
        Element root = buildRoot(project);
        return new Document(root);
    }

    /**
     * Each setting becomes an option element holding the key's name and value. Elements follow the
     * iteration order of the given set.
     */
    private Element buildImportOptions(final Set<SettingEntry> importOptions) {
        Element resources = new Element(IMPORT_OPTIONS_TAG);
        for (SettingEntry importOption : importOptions) {
            final Element option = new Element(OPTION_TAG);
            option.setAttribute(KEY_ATTR, SettingEntry.keyName(importOption.getKey()));
            option.setAttribute(VALUE_ATTR, importOption.getValue());
            resources.addContent(option);
        }
        return resources;
    }

    /**
     * Builds a format element. Width and height are written only when positive; parseFormat reads
     * a missing one back as 0.
     */
    private Element buildFormat(final VideoFormat format) {
        final Element fe = new Element(FORMAT_TAG);
        fe.setAttribute(ID_ATTR, format.getId());
        fe.setAttribute(NAME_ATTR, format.getName());
        if (format.getWidth() > 0) {
            fe.setAttribute(WIDTH_ATTR, String.valueOf(format.getWidth()));
        }
        if (format.getHeight() > 0) {
            fe.setAttribute(HEIGHT_ATTR, String.valueOf(format.getHeight()));
        }
        // The aspect pair is written only when either part is something other than 0 or 1. For
        // example 10 and 11 writes both attributes, while 1 and 1 writes neither, and parseFormat
        // then reads both as 1.
        if ((format.getPaspH() != 0 && format.getPaspH() != 1) || (format.getPaspV() != 0 && format.getPaspV() != 1)) {
            fe.setAttribute(PASP_H_ATTR, String.valueOf(format.getPaspH()));
            fe.setAttribute(PASP_V_ATTR, String.valueOf(format.getPaspV()));
        }
        if (format.getFieldOrder() != null) {
            fe.setAttribute(FIELD_ORDER_ATTR, VideoFormat.formatFieldOrder(format.getFieldOrder()));
        }
        if (format.getFrameDuration() != null) {
            fe.setAttribute(FRAME_DURATION_ATTR, ClipFactory.formatTime(format.getFrameDuration()));
        }
        return fe;
    }

    /**
     * Builds an asset element. The name is left out when null or empty, and parseAsset then uses
     * the id as the name.
     */
    private Element buildAsset(final MediaSource asset) {
        final Element ae = new Element(ASSET_TAG);
        ae.setAttribute(ID_ATTR, asset.getId());
        if (!Strings.isNullOrEmpty(asset.getName())) {
            ae.setAttribute(NAME_ATTR, asset.getName());
        }
        ae.setAttribute(SRC_ATTR, asset.getUri().toString());
        ae.setAttribute(FORMAT_ATTR, asset.getFormat());
        // Audio rate is written only when positive; parseAsset reads a missing rate as 0.
        if (asset.getAudioRate() > 0L) {
            ae.setAttribute(AUDIO_RATE_ATTR, String.valueOf(asset.getAudioRate()));
        }
        // Start and duration are written when known; parseAsset reads them back.
        if (asset.getStart() != null) {
            ae.setAttribute(START_ATTR, ClipFactory.formatTime(asset.getStart()));
        }
        if (asset.getDuration() != null) {
            ae.setAttribute(DURATION_ATTR, ClipFactory.formatTime(asset.getDuration()));
        }
        // The camera name goes in a metadata child as a single md entry, which parseAsset finds by
        // the camera name key.
        if (asset.getCameraName() != null) {
            Element metadata = new Element(METADATA_TAG).addContent(buildMetadataEntry(CAMERA_NAME_KEY, asset.getCameraName()));
            ae.addContent(metadata);
        }
        return ae;
    }

    /**
     * Writes an event with its name and clip elements; the name is written even when null, and
     * parseEvent generates one if it is missing.
     */
    private Element buildEvent(final SequenceGroup clipEvent) {
        final Element ee = new Element(EVENT_TAG);
        ee.setAttribute(NAME_ATTR, clipEvent.getName());
        addClips(ee, clipEvent.getClips());
        return ee;
    }

    /**
     * Writes a marker comment, then one element per clip, then keyword collections. Building the
     * clips fills keywords, so the collections come after the clips and include this call's labels
     * and any left from earlier calls.
     */
    private void addClips(@Nonnull final Element parent, final Collection<Clip> clips) {
        Preconditions.checkNotNull(parent, "parent element cannot be null for clip elements");
        parent.addContent(new Comment(" clip elements "));
        for (Clip clip : clips) {
            parent.addContent(buildClip(clip));
        }
        keywords.forEach(k -> parent.addContent(new Element(KEYWORD_COLLECTION_TAG).setAttribute(NAME_ATTR, k)));
    }

    private Element buildClip(final Clip clip) {

        // Versions newer than 1.5 use asset-clip, so 1.5 itself still uses clip. Throws if version
        // was never set by buildRoot or parseProject.
        boolean assetClip = version.isNewerThan(Version.parse("1.5"));

        final Element ce = new Element(assetClip ? ASSET_CLIP_TAG : CLIP_TAG);
        // The clip's format must not be null here, since its id is read directly.
        ce.setAttribute(FORMAT_ATTR, clip.getFormat().getId());

        if (!Strings.isNullOrEmpty(clip.getName())) {
            ce.setAttribute(NAME_ATTR, clip.getName());
        }

        if (!Strings.isNullOrEmpty(clip.getNote())) {
            ce.addContent(new Element(NOTE_TAG).addContent(clip.getNote()));
        }

        if (assetClip) {
            // An asset-clip points at its asset by id only; no duration or nested video and audio
            // elements are written in this form.
            ce.setAttribute(REF_ATTR, clip.getAssetResource().getId());
        } else {

            if (clip.getDuration() != null) {
                ce.setAttribute(DURATION_ATTR, ClipFactory.formatTime(clip.getDuration()));
            }

            // The older clip form nests its media; buildLaneClips returns null when the clip has
            // neither video nor audio ranges, and then nothing is added.
            final Element mediaRep = buildLaneClips(clip);
            if (mediaRep != null) {
                ce.addContent(mediaRep);
            }
        }

        for (PlainRange m : clip.getMarkers()) {
            ce.addContent(buildMarker(m));
        }
        for (KeywordClip k : clip.getKeywords()) {
            ce.addContent(buildKeyword(k));
        }
        // Overlapping ratings are merged first, so the clip carries one rating element per group
        // of overlapping ranges.
        mergeRatings(clip.getRatings()).forEach(r -> ce.addContent(buildRating(r)));

        // The metadata element is written only when at least one of reel, scene, shot or angle is
        // non-empty. Entries then appear in the fixed order reel, scene, shot, angle.
        if (!Strings.isNullOrEmpty(clip.getReel()) || !Strings.isNullOrEmpty(clip.getScene()) ||
                !Strings.isNullOrEmpty(clip.getShot()) || !Strings.isNullOrEmpty(clip.getAngle())) {
            final Element metadata = new Element(METADATA_TAG);
            if (!Strings.isNullOrEmpty(clip.getReel())) {
                metadata.addContent(buildMetadataEntry(REEL_KEY, clip.getReel()));
            }
            if (!Strings.isNullOrEmpty(clip.getScene())) {
                metadata.addContent(buildMetadataEntry(SCENE_KEY, clip.getScene()));
            }
            if (!Strings.isNullOrEmpty(clip.getShot())) {
                metadata.addContent(buildMetadataEntry(SHOT_KEY, clip.getShot()));
            }
            if (!Strings.isNullOrEmpty(clip.getAngle())) {
                metadata.addContent(buildMetadataEntry(ANGLE_KEY, clip.getAngle()));
            }
            ce.addContent(metadata);
        }

        return ce;
    }

    /**
     * Builds the nested media of a clip. The lane counter sits in a one-element array so
     * buildRangeList can decrement it across calls. With video, lanes start at -1 and every audio
     * element is nested in the video element. Without video, lanes start at 0: the first audio
     * element becomes the container, loses its lane, and holds the rest. For example, two mono
     * tracks without video give an outer audio element with no lane holding one audio element at
     * lane -1.
     */
    private Element buildLaneClips(Clip clip) {
        final String assetId = clip.getAssetResource().getId();
        final AudioTrack video = clip.getVideoRange();
        final List<AudioTrack> audios = clip.getAudioRanges();
        Element source = null;
        final List<Element> additional = Lists.newArrayList();
        final int[] lane = {0};
        if (video != null) {
            // The video element takes the primary slot, so the first audio lane is -1.
            --lane[0]; // =-1
        }
        for (int i = 1; i <= audios.size(); i++) {
            // Audio tracks are numbered from 1; that number becomes srcID for the second and later
            // tracks.
            additional.addAll(buildRangeList(assetId, audios.get(i - 1), lane, i));
        }
        if (video != null) {
            source = buildVideoRange(assetId, video);
            source.addContent(additional);
        } else if (additional.size() > 0) {
            source = additional.get(0);
            source.removeAttribute(LANE_ATTR);
            // The container is removed from the list so it is not added into itself.
            additional.remove(source);
            source.addContent(additional);
        }
        return source;
    }

    private Element buildVideoRange(final String assetId, final AudioTrack video) {
        return buildMediaRef(VIDEO_TAG, assetId, video);
    }

    /**
     * Builds the audio elements for one track, each taking the current lane and decrementing it. A
     * stereo or surround track gives one element whose srcCh lists the channel numbers and whose
     * outCh lists the role labels, both joined with ", ". A mono track gives one element with
     * srcCh "1" and no outCh. Any other track gives one element per channel, so a track with
     * channels 1 and 2 uses two lanes, for example -1 and -2.
     */
    private List<Element> buildRangeList(final String assetId, final AudioTrack range, final int[] lane, final int group) {
        final List<Element> result = Lists.newArrayList();
        if (range.isStereo() || range.isSurround()) {
            final String srcCh = Joiner.on(", ").join(range.getChannels().keySet());
            final List audioChannels = Lists.newArrayList();
            range.getChannels().values().forEach(channelRole -> audioChannels.add(channelRole.getLabel()));
            final String outCh = Joiner.on(", ").join(audioChannels);
            result.add(buildAudioRange(assetId, range, group, lane[0]--, srcCh, outCh));
        } else {
            if (range.isMono()) {
                result.add(buildAudioRange(assetId, range, group, lane[0]--, "1", null));
            } else {
                range.getChannels().forEach((channel, channelRole) -> result.add(buildAudioRange(assetId, range, group, lane[0]--, String.valueOf(channel), String.valueOf(channelRole.getLabel()))));
            }
        }
        return result;
    }

    /**
     * Adds the audio attributes to a media reference. srcID is written only for track group 2 and
     * above; the lane is always written, even 0, and buildLaneClips removes it from the container.
     */
    private Element buildAudioRange(final String assetId, final AudioTrack range, final int group, final int lane, String srcCh, String outCh) {
        Element ar = buildMediaRef(AUDIO_TAG, assetId, range);
        if (group > 1) {
            ar.setAttribute(SRC_ID_ATTR, String.valueOf(group));
        }
        ar.setAttribute(LANE_ATTR, String.valueOf(lane));
        ar.setAttribute(SRC_CH_ATTR, String.valueOf(srcCh));
        if (outCh != null) {
            ar.setAttribute(OUT_CH_ATTR, outCh);
        }
        return ar;
    }

    /**
     * offset and start both take the range's start, and start is left out when it is zero.
     * duration takes getEnd(); parseClip reads offset back as the start and duration as the second
     * AudioTrack argument.
     */
    private Element buildMediaRef(final String tag, final String assetId, final AudioTrack range) {
        Element vr = new Element(tag);
        vr.setAttribute(REF_ATTR, assetId);
        vr.setAttribute(OFFSET_ATTR, ClipFactory.formatTime(range.getStart()));
        if (!range.getStart().equals(TimeValue.ZERO)) {
            vr.setAttribute(START_ATTR, ClipFactory.formatTime(range.getStart()));
        }
        vr.setAttribute(DURATION_ATTR, ClipFactory.formatTime(range.getEnd()));
        return vr;
    }

    @Nonnull
    private List<RatedRange> mergeRatings(final Collection<RatedRange> ratings) {
        final String seperator = ", ";
        final List<RatedRange> result = Lists.newArrayList();
        final Set<RatedRange> done = Sets.newHashSet();
        for (RatedRange range : ratings) {
            // Stops early once every rating has been placed in some group.
            if (done.containsAll(ratings)) {
                break;
            }
            // A rating already absorbed into an earlier group is skipped so it appears in only one
            // output entry.
            if (done.contains(range)) {
                continue;
            }
            Set<RatedRange> related = relatedItems(range, ratings);
            if (related.isEmpty()) {
                result.add(range);
                done.add(range);
                continue;
            }
            Pair<TimeValue, TimeValue> summary = rangeBounds(related);
            // Missing bounds fall back to zero in the timebase of the current rating's start or
            // duration.
            RatedRange mr = new RatedRange(summary.first != null ? summary.first : TimeValue.zeroIn(range.getStart().timebase), summary.second != null ? summary.second : TimeValue.zeroIn(range.getDuration().timebase),
                    related.stream().anyMatch(r -> Rating.FAVORITE.toString().equalsIgnoreCase(r.getLabel())) ? Rating.FAVORITE : Rating.REJECT,
                    related.stream().sorted(Comparator.comparing(TimeRange::getStart)).map(TimeRange::getNote).filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.joining(seperator)));
            mr.setTitle(related.stream().sorted(Comparator.comparing(TimeRange::getStart)).map(RatedRange::getTitle).filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.joining(seperator)));
            result.add(mr);
            done.addAll(related);
        }
        return result;
    }

    @Nonnull
    private <T extends TimeRange> Set<T> relatedItems(final T item, final Collection<T> items) {
        Set<T> thisCopy = Sets.newHashSet(items);
        Set<T> result = Sets.newHashSet();
        thisCopy.remove(item);
        result.add(item);
        if (thisCopy.isEmpty()) {
            return result;
        }
        final TimeValue start = item.getStart();
        // A null start makes the duration the end, and a null duration leaves the end null; a null
        // bound passes the overlap test on that side.
        final TimeValue end = start == null ? item.getDuration() : item.getDuration() == null ? null : start.plus(item.getDuration());
        for (T value : thisCopy) {
            // Items already found through an earlier chain are not expanded again.
            if (result.contains(value)) {
                continue;
            }
            TimeValue vStart = value.getStart();
            TimeValue vEnd = vStart == null ? value.getDuration() : value.getDuration() == null ? null : vStart.plus(value.getDuration());
            if ((vStart == null || end == null || !(vStart.compare(end) > 0))
                    && (vEnd == null || start == null || !(vEnd.compare(start) < 0))) {
                result.addAll(relatedItems(value, thisCopy));
            }
        }
        return result;
    }

    @Nonnull
    private <T extends TimeRange> Pair<TimeValue, TimeValue> rangeBounds(final Set<T> items) {
        if (items.isEmpty()) {
            return Pair.of(null, null);
        }
        TimeValue start = items.stream().filter(r -> r.getStart() != null).map(TimeRange::getStart).min(TimeValue::compare).orElse(null);
        TimeValue end = items.stream().filter(r -> r.getDuration() != null).map(r -> r.getStart() == null ? r.getDuration() : r.getStart().plus(r.getDuration())).max(TimeValue::compare).orElse(null);
        if (end != null && start != null) {
            end = end.minus(start);
        }
        return Pair.of(start, end);
    }

    /**
     * Markers carry no extra attributes beyond the shared mark fields.
     */
    private Element buildMarker(final PlainRange m) {
        return buildMarkElement(MARKER_TAG, m);
    }

    /**
     * Rating label and note come from buildMarkElement; the title is added as the name attribute,
     * which parseRating reads back.
     */
    private Element buildRating(final RatedRange rating) {
        final Element me = buildMarkElement(RATING_TAG, rating);
        if (!Strings.isNullOrEmpty(rating.getTitle())) {
            me.setAttribute(NAME_ATTR, rating.getTitle());
        }
        return me;
    }

    /**
     * Records the label so addClips can list it as a keyword collection; any comma-separated
     * labels are stored as one string.
     */
    private Element buildKeyword(final KeywordClip k) {
        final Element me = buildMarkElement(KEYWORD_TAG, k);
        keywords.add(k.getLabel());
        return me;
    }

    /**
     * Writes the shared mark attributes. start is always written, and duration is left out when
     * null or zero, so parseRangeMark reads it back as a zero-length point mark. The label goes
     * into value and the note into note.
     */
    private Element buildMarkElement(@Nonnull final String tag, @Nonnull final TimeRange mark) {
        final Element me = new Element(tag);
        me.setAttribute(START_ATTR, ClipFactory.formatTime(mark.getStart()));
        if (mark.getDuration() != null && !TimeValue.ZERO.equals(mark.getDuration())) {
            me.setAttribute(DURATION_ATTR, ClipFactory.formatTime(mark.getDuration()));
        }
        if (mark.getLabel() != null) {
            me.setAttribute(VALUE_ATTR, mark.getLabel());
        }
        if (!Strings.isNullOrEmpty(mark.getNote())) {
            me.setAttribute(NOTE_ATTR, mark.getNote());
        }
        return me;
    }

    /**
     * Reads a whole document. The version attribute must exist, and the resources child must exist
     * because it is read for both formats and assets.
     */
    public Project parseProject(final Element element) {

        this.version = Version.parse(element.getAttribute(VERSION_ATTR).getValue());

        ArrayList<SettingEntry> importOptions = null;
        // Import options are read only for documents at version 1.3 or later.
        if (version.isAtLeast(new Version(1, 3, 0))) {
            Element importOptionsElement = element.getChild(IMPORT_OPTIONS_TAG);
            if (importOptionsElement != null) {
                importOptions = parseImportOptions(importOptionsElement);
            }
        }
        FcpxVersionSpec versionSpec = FcpxVersionSpec.forVersion(version);
        // A version with no known spec stops the import with a RuntimeException that names the
        // major and minor version.
        if (versionSpec == null) {
            throw new RuntimeException("FCPX XML Version " + version.toTruncatedString(2) + " not supported");
        }

        Project result = importOptions != null && !importOptions.isEmpty()
                ? new Project(versionSpec, importOptions.toArray(new SettingEntry[importOptions.size()]))
                : new Project(versionSpec);

        // Formats are added before assets because parseAsset falls back to a project format when
        // the asset names none.
        for (Element formatElement : element.getChild(RESOURCES_TAG).getChildren(FORMAT_TAG)) {
            result.addFormat(parseFormat(formatElement));
        }

        for (Element assetElement : element.getChild(RESOURCES_TAG).getChildren(ASSET_TAG)) {
            result.addAsset(parseAsset(result, assetElement));
        }

        for (Element library : element.getChildren(LIBRARY_TAG)) {
            for (Element eventElement : library.getChildren(EVENT_TAG)) {
                result.addEvent(parseEvent(result, eventElement));
            }
        }
        // Events may sit inside library elements or directly under the root, and both are read.
        for (Element eventElement : element.getChildren(EVENT_TAG)) {
            result.addEvent(parseEvent(result, eventElement));
        }

        // Root-level clips are the flat layout that buildRoot writes; clip elements are added
        // before asset-clip elements.
        element.getChildren(CLIP_TAG).forEach(c -> result.addClip(parseClip(result, c)));

        element.getChildren(ASSET_CLIP_TAG).forEach(c -> result.addClip(parseAssetClip(result, c)));

        return result;
    }

    /**
     * Each option element becomes one SettingEntry, in document order; a missing key or value
     * attribute is passed on as null.
     */
    private ArrayList<SettingEntry> parseImportOptions(final Element importOptionsElement) {
        final ArrayList<SettingEntry> result = new ArrayList<>();
        for(Element optionElement: importOptionsElement.getChildren(OPTION_TAG)) {
            final SettingKey key = SettingEntry.keyFromName(optionElement.getAttributeValue(KEY_ATTR));
            final String value = optionElement.getAttributeValue(VALUE_ATTR);
            result.add(new SettingEntry(key, value));
        }
        return result;
    }

    @SneakyThrows
    private VideoFormat parseFormat(final Element xce) {

        String id = xce.getAttributeValue(ID_ATTR);

        if (id == null) {
            throw new ImportException("ID attribute missing in format");
        }

        String name = xce.getAttribute(NAME_ATTR) != null ? xce.getAttributeValue(NAME_ATTR) : "Format" + id.toUpperCase();

        TimeValue frameDuration = null;
        ScanType fieldOrder = null;

        if (xce.getAttribute(FRAME_DURATION_ATTR) != null) {
            frameDuration = ClipFactory.parseTime(xce.getAttributeValue(FRAME_DURATION_ATTR));
        }

        if (xce.getAttribute(FIELD_ORDER_ATTR) != null) {
            fieldOrder = VideoFormat.parseFieldOrder(xce.getAttributeValue(FIELD_ORDER_ATTR));
        }

        Attribute widthAttribute = xce.getAttribute(WIDTH_ATTR);
        Attribute heightAttribute = xce.getAttribute(HEIGHT_ATTR);
        Attribute paspVAttribute = xce.getAttribute(PASP_V_ATTR);
        Attribute paspHAttribute = xce.getAttribute(PASP_H_ATTR);

        int width, height, paspV, paspH;

        try {
            // Defaults match what buildFormat leaves out: 0 for size and 1 for pixel aspect. A
            // non-integer value becomes an ImportException.
            width = widthAttribute  != null ? widthAttribute.getIntValue() : 0;
            height = heightAttribute  != null ? heightAttribute.getIntValue() : 0;
            paspV = paspVAttribute  != null ? paspVAttribute.getIntValue() : 1;
            paspH = paspHAttribute  != null ? paspHAttribute.getIntValue() : 1;
        } catch (DataConversionException e) {
            throw new ImportException("error reading format attributes ", e);
        }

        return new VideoFormat(id, name, frameDuration, fieldOrder, width, height, paspV, paspH);
    }

    @SneakyThrows
    private MediaSource parseAsset(Project project, Element xae) {

        String id = xae.getAttributeValue(ID_ATTR);

        if (id == null) {
            throw new ImportException("ID attribute missing in asset");
        }
        String name = xae.getAttribute(NAME_ATTR) != null ? xae.getAttributeValue(NAME_ATTR) : id;

        URI uri;
        try {
            if (xae.getAttribute(SRC_ATTR) == null) {
                throw new ImportException("src attribute missing in asset");
            }
            // Only the path of the trimmed src is kept and turned into a file URI, so any scheme,
            // host or query is dropped. getPath decodes escapes such as %20, and File.toURI
            // encodes the path again.
            uri = new File(new URI(xae.getAttributeValue(SRC_ATTR).trim()).getPath()).toURI();
        } catch (URISyntaxException e) {
            throw new ImportException("error parsing source from asset ", e);
        }

        String format;
        if (xae.getAttribute(FORMAT_ATTR) != null) {
            format = xae.getAttributeValue(FORMAT_ATTR);
        } else {
            // With no format attribute, the first default format is used, otherwise the first
            // format. The get(0) argument is evaluated before orElse, so this path needs at least
            // one parsed format.
            format = project.getFormats().stream().filter(VideoFormat::isDefault).findFirst().orElse(project.getFormats().get(0)).getId();
        }

        int audioRate;

        try {
            if (xae.getAttribute(AUDIO_RATE_ATTR) != null) {
                audioRate = xae.getAttribute(AUDIO_RATE_ATTR).getIntValue();
            } else {
                // A missing audio rate is stored as 0, matching buildAsset, which writes only
                // positive rates.
                audioRate = 0;
            }
        } catch (DataConversionException e) {
            throw new ImportException("error converting audio rate to integer ", e);
        }

        MediaSource result = new MediaSource(id, name, uri, format, audioRate);


        if (xae.getAttribute(START_ATTR) != null) {
            result.setStart(ClipFactory.parseTime(xae.getAttributeValue(START_ATTR)));
        }

        if (xae.getAttribute(DURATION_ATTR) != null) {
            result.setDuration(ClipFactory.parseTime(xae.getAttributeValue(DURATION_ATTR)));
        }

        final Element metadata = xae.getChild(METADATA_TAG);
        if (metadata != null) {
            // Every md entry with the camera name key is applied, so the last one wins.
            metadata.getChildren(MD_TAG).stream()
                    .filter(m -> Objects.equals(m.getAttributeValue(KEY_ATTR), CAMERA_NAME_KEY))
                    .forEach(m -> result.setCameraName(m.getAttributeValue(VALUE_ATTR)));
        }

        return result;
    }

    /**
     * A missing event name is replaced by one generated by the project and logged. Asset-clip
     * children are added before clip children, so a mixed event loses its document order.
     */
    private SequenceGroup parseEvent(final Project project, final Element xce) {
        String name = xce.getAttributeValue(NAME_ATTR);
        if(name == null) {
            name = project.generateEventName();
            log.warn("Event has no name attribute. generated name {}", name);
        }
        SequenceGroup resultEvent = new SequenceGroup(project, name);
        for (Element assetClipElement : xce.getChildren(ASSET_CLIP_TAG)) {
            resultEvent.addClip(parseAssetClip(project, assetClipElement));
        }
        for (Element assetClipElement : xce.getChildren(CLIP_TAG)) {
            resultEvent.addClip(parseClip(project, assetClipElement));
        }
        return resultEvent;
    }

    /**
     * Unmatched format or asset references leave those values null. The clip always starts with
     * zero duration and no video range, because the asset-clip form carries no nested media.
     */
    private Clip parseAssetClip(final Project project, final Element xce) {
        String name = xce.getAttributeValue(NAME_ATTR);
        String formatRef = xce.getAttributeValue(FORMAT_ATTR);
        VideoFormat format = project.getFormats().stream().filter(f -> f.getId().equals(formatRef)).findFirst().orElse(null);
        String assetRef = xce.getAttributeValue(REF_ATTR);
        MediaSource asset = project.getAssets().stream().filter(a -> a.getId().equals(assetRef)).findFirst().orElse(null);
        TimeValue duration = TimeValue.ZERO;
        Clip result = new Clip(name, format, asset, duration, null);

        // Note text is trimmed; buildClip writes it as element text, not as an attribute.
        Element note = xce.getChild(NOTE_TAG);
        if (note != null) {
            result.setNote(note.getTextTrim());
        }

        Element metadata = xce.getChild(METADATA_TAG);
        if (metadata != null) {
            // Each md entry is checked against all four keys, so a repeated key keeps its last
            // value.
            for (Element md : metadata.getChildren(MD_TAG)) {
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), ANGLE_KEY)) {
                    result.setAngle(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), REEL_KEY)) {
                    result.setReel(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), SCENE_KEY)) {
                    result.setScene(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), SHOT_KEY)) {
                    result.setShot(md.getAttributeValue(VALUE_ATTR));
                }
            }
        }

        for(Element markerElement: xce.getChildren(MARKER_TAG)) {
            TimeValue base;
            // The base is one frame when the format has a frame duration, else one audio sample of
            // the asset, else one tick. parseRangeMark turns a marker exactly that long into a
            // point mark.
            if(format != null && format.getFrameDuration() != null) {
                base = format.getFrameDuration();
            } else {
                base = asset != null ? TimeValue.ofRational(1L, asset.getAudioRate()) : TimeValue.ofTicks(1L);
            }
            result.addMarker(parseMarker(markerElement, base));
        }

        // Ratings and keywords use no base, so their durations are kept as written.
        xce.getChildren(RATING_TAG).forEach(r -> result.addRating(parseRating(r)));

        for(Element keywordElement: xce.getChildren(KEYWORD_TAG)) {
            parseKeywords(keywordElement).forEach(result::addKeyword);
        }

        return result;
    }

    /**
     * Reads the older clip form. A video child takes precedence over an audio child as the media
     * source, and its ref must match an asset, because Iterables.find throws
     * NoSuchElementException otherwise.
     */
    private Clip parseClip(final Project project, final Element xce) {
        String name = xce.getAttributeValue(NAME_ATTR);
        Element source = null;
        boolean hasVideo = false;
        if (xce.getChild(VIDEO_TAG) != null) {
            source = xce.getChild(VIDEO_TAG);
            hasVideo = true;
        } else if (xce.getChild(AUDIO_TAG) != null) {
            source = xce.getChild(AUDIO_TAG);
        }
        MediaSource asset = null;

        TimeValue duration = ClipFactory.parseTime(xce.getAttributeValue(DURATION_ATTR));

        AudioTrack video = null;
        List<AudioTrack> audios = Lists.newArrayList();
        if (source != null) {
            String assetId = source.getAttributeValue(REF_ATTR);
            asset = Iterables.find(project.getAssets(), a -> a.getId().equals(assetId));
            List<Element> audioElements = new ArrayList<>();
            if (hasVideo) {
                TimeValue vDuration = ClipFactory.parseTime(source.getAttributeValue(DURATION_ATTR));
                // offset is read as the range start; without it the start is zero in the
                // duration's timebase, so the duration must parse.
                TimeValue vStart = source.getAttribute(OFFSET_ATTR) != null ? ClipFactory.parseTime(source.getAttributeValue(OFFSET_ATTR)) : TimeValue.zeroIn(vDuration.timebase);
                video = new AudioTrack(vStart, vDuration);
                // With video, the audio tracks are the audio children of the video element;
                // without video, they are the first audio element and its own audio children,
                // matching what buildLaneClips writes.
                audioElements.addAll(source.getChildren(AUDIO_TAG));
            } else {
                if (source != null) {
                    audioElements.add(source);
                    audioElements.addAll(source.getChildren(AUDIO_TAG));
                }
            }
            for (Element audioElement : audioElements) {
                TimeValue aDuration = ClipFactory.parseTime(audioElement.getAttributeValue(DURATION_ATTR));

                TimeValue aStart = audioElement.getAttribute(OFFSET_ATTR) != null ? ClipFactory.parseTime(audioElement.getAttributeValue(OFFSET_ATTR)) : TimeValue.zeroIn(aDuration.timebase);
                AudioTrack atr = new AudioTrack(aStart, aDuration);
                String aChannel = audioElement.getAttributeValue(SRC_CH_ATTR);
                String outChs = audioElement.getAttributeValue(OUT_CH_ATTR);
                if (aChannel != null) {
                    Iterable<String> channels = Splitter.on(", ").split(aChannel);
                    Iterator<String> roles = null;
                    if (outChs != null) {
                        roles = Splitter.on(", ").split(outChs).iterator();
                    }
                    // each channel takes the role at the same position
                    for (String channel : channels) {
                        // Channels pair with roles by position; channels beyond the listed roles
                        // get OTHERS. For example, srcCh "1, 2" with one outCh label gives channel
                        // 1 that role and channel 2 OTHERS. A non-numeric channel throws from
                        // Integer.valueOf.
                        ChannelRole role = roles != null && roles.hasNext() ? ChannelRole.fromLabel(roles.next()) : ChannelRole.OTHERS;
                        atr.putChannel(Integer.valueOf(channel), role);
                    }
                }
                audios.add(atr);
            }
        }
        // When an asset was found, its format must exist among the project formats or find throws.
        // Without an asset, the clip's own format attribute is used and an unmatched id leaves the
        // format null.
        String clipFormat = asset != null ? asset.getFormat() : xce.getAttributeValue(FORMAT_ATTR);
        VideoFormat format = asset != null ? Iterables.find(project.getFormats(), f -> f.getId().equals(clipFormat))
                : Iterables.find(project.getFormats(), f -> f.getId().equals(clipFormat), null);
        Clip result = new Clip(name, format, asset, duration, video);
        audios.forEach(result::addAudioRange);

        Element note = xce.getChild(NOTE_TAG);
        if (note != null) {
            result.setNote(note.getTextTrim());
        }

        Element metadata = xce.getChild(METADATA_TAG);
        if (metadata != null) {
            for (Element md : metadata.getChildren(MD_TAG)) {
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), ANGLE_KEY)) {
                    result.setAngle(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), REEL_KEY)) {
                    result.setReel(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), SCENE_KEY)) {
                    result.setScene(md.getAttributeValue(VALUE_ATTR));
                }
                if (Objects.equals(md.getAttributeValue(KEY_ATTR), SHOT_KEY)) {
                    result.setShot(md.getAttributeValue(VALUE_ATTR));
                }
            }
        }

        for(Element markerElement: xce.getChildren(MARKER_TAG)) {
            TimeValue base;
            // With video, an asset and its format were both found above, so format is not null
            // here; a null frame duration only means no marker collapses to a point.
            if(hasVideo) {
                base = format.getFrameDuration();
            } else {
                base = asset != null ? TimeValue.ofRational(1L, asset.getAudioRate()) : TimeValue.ofTicks(1L);
            }
            result.addMarker(parseMarker(markerElement, base));
        }

        xce.getChildren(RATING_TAG).forEach(r -> result.addRating(parseRating(r)));

        for(Element keywordElement: xce.getChildren(KEYWORD_TAG)) {
            parseKeywords(keywordElement).forEach(result::addKeyword);
        }

        return result;
    }

    /**
     * Keeps start, duration, label and note of the parsed mark; a mark without a start gives null.
     */
    private PlainRange parseMarker(final Element xme, final TimeValue base) {
        final TimeRange tmp = parseRangeMark(xme, base);
        if(tmp == null) { return null; }
        return new PlainRange(tmp.getStart(), tmp.getDuration(), tmp.getLabel(), tmp.getNote());
    }

    /**
     * A value with commas becomes one keyword per part, trimmed, sharing start, duration and note.
     * For example "Interview, B-Roll" gives two keywords. A mark with no start or no label gives
     * an empty list.
     */
    private List<KeywordClip> parseKeywords(final Element xke) {
        final TimeRange tmp = parseRangeMark(xke, null);
        if (tmp == null || Strings.isNullOrEmpty(tmp.getLabel())) {
            return Collections.emptyList();
        }
        return Arrays.stream(tmp.getLabel().split(","))
                .map(e -> new KeywordClip(tmp.getStart(), tmp.getDuration(), e.trim(), tmp.getNote()))
                .collect(Collectors.toList());
    }

    /**
     * A missing value means FAVORITE. Otherwise the label is upper-cased and looked up with
     * valueOf, which throws IllegalArgumentException for an unknown label. The name attribute
     * becomes the title.
     */
    private RatedRange parseRating(final Element xre) {
        final TimeRange tmp = parseRangeMark(xre, null);
        if(tmp == null) { return null; }
        RatedRange result = new RatedRange(tmp.getStart(), tmp.getDuration(), tmp.getLabel() == null ? Rating.FAVORITE : Rating.valueOf(tmp.getLabel().toUpperCase()), tmp.getNote());
        if (xre.getAttribute(NAME_ATTR) != null) {
            result.setTitle(xre.getAttributeValue(NAME_ATTR));
        }
        return result;
    }

    /**
     * Parses the shared mark attributes. The second value of the TimeRange is a duration, which is
     * zero when the attribute is absent. Empty label or note strings become null.
     */
    private TimeRange parseRangeMark(final Element me, final TimeValue base) {
        TimeValue start = ClipFactory.parseTime(me.getAttributeValue(START_ATTR));
        // Marks without a usable start are logged and skipped by returning null.
        if (start == null) {
            log.warn("Cannot handle range based marks without start attribute: {}.", me.toString());
            return null;
        }
        TimeValue end;
        if (me.getAttribute(DURATION_ATTR) != null) {
            end = ClipFactory.parseTime(me.getAttributeValue(DURATION_ATTR));
            // a duration equal to the base unit is treated as a point mark
            if (base != null && base.equals(end)) {
                // With a one-frame base, a marker lasting exactly one frame ends up as a zero
                // duration in the start's timebase.
                end = TimeValue.zeroIn(start.timebase);
            }
        } else {
            end = TimeValue.zeroIn(start.timebase);
        }
        final String label = me.getAttributeValue(VALUE_ATTR);
        final String note = me.getAttributeValue(NOTE_ATTR);
        return new TimeRange(start, end,
                Strings.isNullOrEmpty(label) ? null : label,
                Strings.isNullOrEmpty(note) ? null : note);
    }

    /**
     * Builds one md entry; the readers find entries by comparing this key exactly.
     */
    private Element buildMetadataEntry(String key, String value) {
        final Element me = new Element(MD_TAG);
        me.setAttribute(KEY_ATTR, key);
        me.setAttribute(VALUE_ATTR, value);
        return me;
    }

}
