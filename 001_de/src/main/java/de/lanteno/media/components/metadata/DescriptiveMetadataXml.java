/*
 * Converts descriptive metadata to and from jdom2 element trees, along with its markers,
 * pre-assignment ranges and pre-assignment info. writeMetadata emits a descriptive-metadata
 * element with optional children for each non-null property, then tag-instance, marker and field
 * children, and parseMetadata reads the same layout back. Custom fields are looked up in the
 * registry to find their FieldType, which selects an XmlValueSerializer from a static map; an
 * unknown field id fails in both directions. Unknown tag names met while parsing are added to the
 * registry, so parsing changes that shared store. Pre-assignment ranges wrap one metadata element
 * per range with a label and two ISO instants.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.base.Version;
import de.lanteno.content.FileAttributes2;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.i.version.MediaXmlConverter;
import de.lanteno.xml.XmlElements;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts {@link de.lanteno.media.components.metadata.DescriptiveMetaData} instances to and from XML.
 */
public class DescriptiveMetadataXml extends MediaXmlConverter {

    private static final Logger LOG = LoggerFactory.getLogger(DescriptiveMetadataXml.class.getName());

    public static final String XML_FORMAT = "xml";
    /**
     * writeMetadata stamps this on every metadata element via toTruncatedString(3); parseMetadata
     * does not read the attribute back.
     */
    private final static Version VERSION = new Version(0, 4, 0);

    static final Namespace NAMESPACE = Namespace.getNamespace("https://media-vendor.example/media");

    // version-related
    private static final String FORMAT_VERSION_ATTR = "format-version";
    /**
     * Used by both writeMarker and checkFormatVersion, so changing it changes what is written and
     * what is read.
     */
    private static final String MARKER_ELEMENT = "marker";

    // export root and metadata elements
    public final static String EXPORT_ROOT = "descriptive-metadata-export";
    /**
     * parseMetadata rejects any element with another name, and parseCleanAperture and
     * parsePreAssignments find metadata children by this name.
     */
    public final static String METADATA_ELEMENT = "descriptive-metadata";

    private static final String ASSIGNED_ATTR = "assigned";
    private static final String TAG_NAME_ATTR = "tag-name";
    private static final String TAG_INSTANCE_ELEMENT = "tag-instance";
    private static final String DISPLAY_FRAME_TIMECODE_ELEMENT = "display-frame-timecode";
    private static final String CAMERA_LUT_ELEMENT = "camera-lut";
    private static final String CREATIVE_LUT_ELEMENT = "creative-lut";
    private static final String TIMEBASE_ATTR = "timebase";
    private static final String START_TIMECODE_ELEMENT = "start-timecode";
    private static final String END_TIMECODE_ELEMENT = "end-timecode";
    private static final String OUT_POINT_ELEMENT = "out-point";
    private static final String IN_POINT_ELEMENT = "in-point";
    private static final String MEDIA_ID_ELEMENT = "media-id";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String TITLE_ELEMENT = "title";
    private static final String RATING_ELEMENT = "rating";
    private static final String VERSION_ELEMENT = "version";
    private static final String SCENE_ELEMENT = "scene";
    private static final String TAKE_ELEMENT = "take";
    private static final String ANGLE_ELEMENT = "angle";
    private static final String SHOT_ELEMENT = "shot";
    private static final String CAMERA_ELEMENT = "camera";
    private static final String REEL_ELEMENT = "reel";
    private static final String ENCODER_ELEMENT = "encoder";
    private static final String ENCODING_RUN_INFO_ELEMENT = "encoding-run-info";
    private static final String CONTEXT_INFO_ELEMENT = "context-info";
    private static final String URL_ELEMENT = "url";
    private static final String SIZE_ELEMENT = "size";
    private static final String LAST_MODIFIED_ELEMENT = "last-modified";
    private static final String FIELD_ELEMENT = "field";
    private static final String VALUE_ELEMENT = "value";
    private static final String ID_ATTR = "id";
    private static final String PRESET_NAME_ELEMENT = "preset-name";
    private static final String PRESET_ID_ATTR = "preset-id";
    private static final String PRE_ASSIGNMENTS_ELEMENT = "pre-assignments";
    private static final String PRE_ASSIGNMENT_ELEMENT = "pre-assignment";
    private static final String LABEL_ATTR = "label";
    private static final String ACTIVE_FROM_ATTR = "active-from";
    private static final String ACTIVE_UNTIL_ATTR = "active-until";
    private static final String PRE_ASSIGNMENTS_INFO_ELEMENT = "pre-assignments-info";
    private static final String PRE_ASSIGNMENTS_ROOT_ELEMENT = "pre-assignments-root";

    // value serializers per custom field type
    private static final Map<FieldType, XmlValueSerializer> SERIALIZERS = new HashMap<>();

    static {
        // STRING and TEXT share the plain text serializer, and RATING stores star counts. Any
        // other FieldType has no entry, so writing such a field fails in checkNotNull. The map is
        // filled once here and only read afterwards.
        SERIALIZERS.put(FieldType.STRING, new TextSerializer());
        SERIALIZERS.put(FieldType.TEXT, new TextSerializer());
        SERIALIZERS.put(FieldType.RATING, new RatingSerializer());
    }

    /**
     * Resolves field ids to FieldSpec and tag names to MediaItemId; parseMetadata also adds
     * unknown tags to it.
     */
    private final DescriptiveMetadataStore registry;

    public DescriptiveMetadataXml(DescriptiveMetadataStore registry) {
        this.registry = registry;
    }

    /**
     * Builds a Marker from a marker element and throws NullPointerException for a null element. A
     * missing duration becomes TimeValue.ZERO, which matches writeMarker omitting zero durations.
     * Missing title and description stay null, and type is set only when present.
     */
    public Marker parseUri(Element m) {

        Preconditions.checkNotNull(m);

        // getChildText is untrimmed and gives null when id is missing, while title and description
        // below are trimmed.
        String id = m.getChildText("id");
        Element nameNode = m.getChild("title");
        String title = nameNode != null ? nameNode.getTextTrim() : null;

        TimeValue ts = parseTimeValue(m.getChild("timestamp"));

        Element durationNode = m.getChild("duration");
        // A missing duration becomes ZERO because writeMarker leaves it out unless it is positive.
        TimeValue duration = durationNode != null ? parseTimeValue(durationNode) : TimeValue.ZERO;

        Element descriptionNode = m.getChild("description");
        String description = descriptionNode != null ? descriptionNode.getTextTrim() : null;

        MarkerBuilder uriBuilder = new MarkerBuilder(ts)
                .setDuration(duration)
                .setTitle(title)
                .setDescription(description)
                .setMarkerId(id);

        // Type is optional on read, although writeMarker always writes a type element.
        Element typeNode = m.getChild("type");
        if (typeNode != null) {
            uriBuilder.setType(typeNode.getTextTrim());
        }

        return uriBuilder.build();
    }

    /**
     * Accepts integer tick counts and legacy decimal values. Text containing a dot is converted
     * as seconds in microsecond ticks, so "1.5" becomes 1500000. "1500" is returned as
     * 1500. Non-numeric text throws NumberFormatException.
     */
    private long parseTimestamp2(Element tsNode) {

        // Trimmed first, so whitespace around the number is accepted.
        String str = tsNode.getTextTrim();
        if (str.contains(".")) {
            LOG.warn("parsing legacy double timestamp for element " + tsNode.getName());
            return TimeBase.MICROSECONDS.secondsToTicks(Double.valueOf(str));
        } else {
            return Long.valueOf(str);
        }

    }

    /**
     * Parses all marker child elements of the given element.
     */
    public List<Marker> checkFormatVersion(Element current) {

        List<Marker> markers = new ArrayList<>();

        // Document order is kept, and children with any other name are skipped.
        for (Element l : current.getChildren(MARKER_ELEMENT)) {

            markers.add(parseUri(l));
        }

        return markers;
    }

    /**
     * Always writes id, timestamp and type. Duration is written only when greater than zero, so a
     * zero or negative duration comes back from parseUri as TimeValue.ZERO. Title and description
     * are written only when non-null.
     */
    public Element writeMarker(Marker m) {

        Element elm = new Element(MARKER_ELEMENT);

        elm.addContent(new Element("id").setText(m.getMarkerId()));

        elm.addContent(timeValueElement(m.getTimestamp(), "timestamp"));

        elm.addContent(new Element("type").setText(m.getType()));

        if (m.getDuration().isGreaterThan(TimeValue.ZERO))
            elm.addContent(timeValueElement(m.getDuration(), "duration"));

        if (m.getTitle() != null)
            elm.addContent(new Element("title").setText(m.getTitle()));

        if (m.getDescription() != null)
            elm.addContent(new Element("description").setText(m.getDescription()));

        return elm;
    }

    public Element writeMetadata(DescriptiveMetaData m) {

        Element root = new Element(METADATA_ELEMENT);
        root.setAttribute(FORMAT_VERSION_ATTR, VERSION.toTruncatedString(3));

        // Always written, although parseMetadata treats the version element as optional.
        root.addContent(new Element(VERSION_ELEMENT).setText(String.valueOf(m.getVersion())));

        ContextInfo cinfo = m.getContextInfo();
        if (cinfo != null) {
            Element ci = new Element(CONTEXT_INFO_ELEMENT);

            if (cinfo.getUrl() != null) {
                ci.addContent(new Element(URL_ELEMENT).setText(cinfo.getUrl().toString()));
            } else {
                LOG.warn("Path not set in context info");
            }

            // The size element carries getEncodeTime(); parseMetadata reads it with getLong and
            // passes it as the third ContextInfo argument.
            ci.addContent(new Element(SIZE_ELEMENT).setText(String.valueOf(cinfo.getEncodeTime())));

            Date lm = cinfo.getDate();
            // MIN_TIME marks an unset date. Leaving the element out works because parseMetadata
            // puts MIN_TIME back when last-modified is absent.
            if (FileAttributes2.MIN_TIME.equals(lm)) {
                // omit element
            } else {
                ci.addContent(createDateElement(lm, LAST_MODIFIED_ELEMENT));
            }

            root.addContent(ci);
        }

        if (m.getAlias() != null) {

            // parseMetadata reads preset-name only when this attribute is present, so a label
            // written without an alias is not read back.
            root.setAttribute(PRESET_ID_ATTR, m.getAlias());

        }

        if (m.getLabel() != null)
            root.addContent(new Element(PRESET_NAME_ELEMENT).setText(m.getLabel()));


        if (m.getMediaId() != null) {
            root.addContent(new Element(MEDIA_ID_ELEMENT).setText(m.getMediaId()));
        }

        if (m.getTitle() != null)
            root.addContent(new Element(TITLE_ELEMENT).setText(m.getTitle()));

        if (m.getDescription() != null)
            root.addContent(new Element(DESCRIPTION_ELEMENT).setText(m.getDescription()));

        if (m.getScene() != null)
            root.addContent(new Element(SCENE_ELEMENT).setText(m.getScene()));

        if (m.getShot() != null)
            root.addContent(new Element(SHOT_ELEMENT).setText(m.getShot()));

        if (m.getTake() != null)
            root.addContent(new Element(TAKE_ELEMENT).setText(m.getTake()));

        if (m.getAngle() != null)
            root.addContent(new Element(ANGLE_ELEMENT).setText(m.getAngle()));

        if (m.getCamera() != null)
            root.addContent(new Element(CAMERA_ELEMENT).setText(m.getCamera()));

        if (m.getReel() != null)
            root.addContent(new Element(REEL_ELEMENT).setText(m.getReel()));

        if (m.getEncoder() != null) {
            root.addContent(new Element(ENCODER_ELEMENT).setText(m.getEncoder()));
        }

        if (m.getEncodingRunInfo() != null) {
            root.addContent(new Element(ENCODING_RUN_INFO_ELEMENT).setText(m.getEncodingRunInfo()));
        }

        // Only non-negative in points are written, as a TimeValue with the same ticks and
        // timebase. An in point of -1 ticks is dropped, and the parsed metadata leaves it unset.
        if (m.getInPoint() != null && m.getInPoint().compareValue(RationalTime.ZERO) >= 0) {
            root.addContent(timeValueElement(TimeValue.of(m.getInPoint().ticks, m.getInPoint().timebase), IN_POINT_ELEMENT));
        }

        if (m.getOutPoint() != null && m.getOutPoint().compareValue(RationalTime.ZERO) >= 0) {
            root.addContent(timeValueElement(TimeValue.of(m.getOutPoint().ticks, m.getOutPoint().timebase), OUT_POINT_ELEMENT));
        }

        // The timecode text alone is not enough, because parseMetadata needs the timebase
        // attribute to parse it.
        if (m.getStartTimecode() != null) {
            root.addContent(new Element(START_TIMECODE_ELEMENT)
                    .setText(m.getStartTimecode().toString())
                    .setAttribute(TIMEBASE_ATTR, m.getStartTimecode().getTimebase().toString()));
        }

        if (m.getEndTimecode() != null) {
            root.addContent(new Element(END_TIMECODE_ELEMENT)
                    .setText(m.getEndTimecode().toString())
                    .setAttribute(TIMEBASE_ATTR, m.getEndTimecode().getTimebase().toString()));
        }

        // Same rule as in and out points: only non-negative values reach the output.
        if (m.getDisplayFrameTimecode() != null && m.getDisplayFrameTimecode().compareValue(RationalTime.ZERO) >= 0) {
            root.addContent(timeValueElement(TimeValue.of(m.getDisplayFrameTimecode().ticks, m.getDisplayFrameTimecode().timebase), DISPLAY_FRAME_TIMECODE_ELEMENT));
        }

        if (m.getCameraLut() != null) {
            root.addContent(new Element(CAMERA_LUT_ELEMENT).setText(m.getCameraLut()));
        }

        if (m.getCreativeLut() != null) {
            root.addContent(new Element(CREATIVE_LUT_ELEMENT).setText(m.getCreativeLut()));
        }

        // Always written as the star count, so getRating() must be non-null here or this line
        // throws NullPointerException.
        root.addContent(new Element(RATING_ELEMENT).setText(String.valueOf(m.getRating().getStars())));

        for (TagAssignment ta : m.getTagAssignments()) {
            // The tag name comes from the tag's value, and the assigned attribute is the timestamp
            // in decimal, read back with Long.valueOf.
            root.addContent(new Element(TAG_INSTANCE_ELEMENT)
                    .setAttribute(TAG_NAME_ATTR, ta.getTag().getValue())
                    .setAttribute(ASSIGNED_ATTR, String.valueOf(ta.getTimestamp())));
        }

        // markers
        for (Marker l : m.getMarkers()) {
            root.addContent(writeMarker(l));
        }

        // custom fields
        Set<Map.Entry<String, Object>> entries = m.getUserData().entrySet();
        // The registry lookup and serializer check run before the null test, so an unknown key or
        // a type with no serializer fails even when its value is null. Null values produce no
        // field element.
        for (Map.Entry<String, Object> e : entries) {
            String key = e.getKey();
            Object value = e.getValue();

            FieldSpec field = registry.getAssignment(key);
            Preconditions.checkNotNull(field, "cannot serialize unknown field %s", key);

            FieldType type = field.getType();
            XmlValueSerializer ser = SERIALIZERS.get(type);
            Preconditions.checkNotNull(ser, "no serializer found for type %s for field %s", type, key);

            if (value != null) {
                Element field_elm = new Element(FIELD_ELEMENT);
                field_elm.setAttribute(ID_ATTR, key);

                Element value_elm = new Element(VALUE_ELEMENT);
                ser.writeValue(value_elm, value);
                field_elm.addContent(value_elm);

                root.addContent(field_elm);
            }

        }

        // The guard skips building the pretty-printed string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Serialized descriptive metadata:\n{}", XmlElements.toPrettyString(root));
        }

        return root;
    }

    /**
     * Throws IllegalArgumentException unless the root is the export root. Each metadata child is
     * parsed in document order, other children are ignored, and the result is an immutable copy.
     */
    ImmutableList<DescriptiveMetaData> parseCleanAperture(Element root) {

        Preconditions.checkArgument(EXPORT_ROOT.equals(root.getName()), "invalid root element " + root.getName());

        List<DescriptiveMetaData> ems = Lists.newArrayList();
        for (Element irm : root.getChildren(METADATA_ELEMENT)) {
            ems.add(parseMetadata(irm));
        }

        // make immutable

        return ImmutableList.copyOf(ems);
    }

    /**
     * SneakyThrows lets checked exceptions from calls in the body escape without a throws clause.
     */
    @SneakyThrows
    public DescriptiveMetaData parseMetadata(Element root) {

        // Calling this with a pre-assignment or export root instead of its metadata child lands
        // here.
        if (!root.getName().equals(METADATA_ELEMENT)) {
            throw new RuntimeException("invalid root element " + root.getName());
        }

        // assemble entry

        DescriptiveMetaData dm = new DescriptiveMetaData();

        // version

        Element version_node = root.getChild(VERSION_ELEMENT);
        // Version is optional, and non-numeric text throws NumberFormatException.
        if (version_node != null)
            dm.setVersion(Long.valueOf(version_node.getTextTrim()));


        // context info
        Element ci_elm = root.getChild("context-info");
        // url and last-modified are optional, and a missing last-modified becomes MIN_TIME to
        // match writeMetadata. The size child is always passed to getLong.
        if (ci_elm != null) {
            // the url element is omitted on export when no url is set
            Element url_elm = ci_elm.getChild(URL_ELEMENT);
            String url = url_elm != null ? url_elm.getText() : null;
            try {

                Element lm_elm = ci_elm.getChild(LAST_MODIFIED_ELEMENT);
                dm.setContextInfo(new ContextInfo(
                        url != null ? new URL(url) : null,
                        lm_elm != null ? getDate(lm_elm) : FileAttributes2.MIN_TIME,
                        getLong(ci_elm.getChild(SIZE_ELEMENT))));

            } catch (MalformedURLException e) {
                // A malformed url becomes an unchecked RuntimeException naming the url text.
                throw new RuntimeException("Invalid url for context info " + url);
            }
        }

        // presets
        String id_attr = root.getAttributeValue(PRESET_ID_ATTR);
        // The label is set only together with the alias, which mirrors how writeMetadata splits
        // them into an attribute and a child.
        if (id_attr != null) {

            dm.setAlias(id_attr);
            dm.setLabel(root.getChildText(PRESET_NAME_ELEMENT));

        }

        Element mediaid = root.getChild(MEDIA_ID_ELEMENT);
        if (mediaid != null)
            dm.setMediaId(mediaid.getText());

        Element rating = root.getChild(RATING_ELEMENT);
        // Without a rating element the rating keeps whatever the new DescriptiveMetaData starts
        // with. The text is trimmed before Integer.parseInt.
        if (rating != null) {
            String str = rating.getTextTrim();
            dm.setRating(Rating.fromValue(Integer.parseInt(str)));
        }

        // getChildText returns untrimmed text and null for a missing child, so an absent element
        // clears the property instead of keeping a default.
        dm.setTitle(root.getChildText(TITLE_ELEMENT));
        dm.setDescription(root.getChildText(DESCRIPTION_ELEMENT));

        dm.setScene(root.getChildText(SCENE_ELEMENT));
        dm.setTake(root.getChildText(TAKE_ELEMENT));
        dm.setAngle(root.getChildText(ANGLE_ELEMENT));
        dm.setCamera(root.getChildText(CAMERA_ELEMENT));
        dm.setReel(root.getChildText(REEL_ELEMENT));
        dm.setShot(root.getChildText(SHOT_ELEMENT));

        dm.setEncoder(root.getChildText(ENCODER_ELEMENT));
        dm.setEncodingRunInfo(root.getChildText(ENCODING_RUN_INFO_ELEMENT));

        Element inel = root.getChild(IN_POINT_ELEMENT);
        if (inel != null) {
            dm.setInPoint(RationalTime.of(parseTimeValue(inel)));
        }

        Element oel = root.getChild(OUT_POINT_ELEMENT);
        if (oel != null) {
            dm.setOutPoint(RationalTime.of(parseTimeValue(oel)));
        }

        // The timebase attribute is parsed first because Timecode.parse needs it to read the text.
        Element stc_elm = root.getChild(START_TIMECODE_ELEMENT);
        if (stc_elm != null)
            dm.setStartTimecode(Timecode.parse(TimeBase.parse(stc_elm.getAttributeValue(TIMEBASE_ATTR)), stc_elm.getTextTrim()));

        Element etc_elm = root.getChild(END_TIMECODE_ELEMENT);
        if (etc_elm != null)
            dm.setEndTimecode(Timecode.parse(TimeBase.parse(etc_elm.getAttributeValue(TIMEBASE_ATTR)), etc_elm.getTextTrim()));

        Element dftc_elm = root.getChild(DISPLAY_FRAME_TIMECODE_ELEMENT);
        if (dftc_elm != null) {
            dm.setDisplayFrameTimecode(RationalTime.of(parseTimeValue(dftc_elm)));
        }

        dm.setCameraLut(root.getChildText(CAMERA_LUT_ELEMENT));
        dm.setCreativeLut(root.getChildText(CREATIVE_LUT_ELEMENT));

        // tags
        for (Element tag_elm : root.getChildren(TAG_INSTANCE_ELEMENT)) {
            // A tag name not in the registry is created as a new MediaItemId and stored there, so
            // parsing has a side effect on the shared store.
            String tag_name = tag_elm.getAttributeValue(TAG_NAME_ATTR);
            MediaItemId id = registry.getTag(tag_name);

            if (id == null) {
                LOG.debug("auto-adding unknown tag " + tag_name + ", ignoring");
                id = new MediaItemId(tag_name);
                registry.addTag(id);
            }

            // The assigned attribute must be a decimal long, or Long.valueOf throws
            // NumberFormatException.
            TagAssignment tax = new TagAssignment(id, Long.valueOf(tag_elm.getAttributeValue(ASSIGNED_ATTR)));
            dm.addTagAssignment(tax);
        }

        // markers
        List<Marker> markers = checkFormatVersion(root);
        // Markers are added in document order, as returned by checkFormatVersion.
        for (Marker l : markers) {
            dm.addMarker(l);
        }

        // custom fields
        List<Element> fields = root.getChildren(FIELD_ELEMENT);
        for (Element e : fields) {
            String id = e.getAttributeValue(ID_ATTR);

            // check for field
            FieldSpec field = registry.getAssignment(id);
            // Every field id must be registered; an unknown id throws NullPointerException with
            // this message.
            Preconditions.checkNotNull(field, "cannot deserialize unknown field %s", id);

            FieldType type = field.getType();
            XmlValueSerializer ser = SERIALIZERS.get(type);
            Preconditions.checkNotNull(field, "no serializer found for type %s for field %s", type, id);

            Element value = e.getChild(VALUE_ELEMENT);
            // A field with no value child is stored as a null user value, which writeMetadata
            // later leaves out.
            Object obj = value != null ? ser.readValue(value) : null;

            dm.putUserValue(id, obj);
        }

        return dm;
    }

    /**
     * Each pre-assignment needs a label, active-from and active-until attributes in
     * Instant.toString form, and a metadata child. A missing instant makes Instant.parse throw
     * NullPointerException, and a bad one throws DateTimeParseException.
     */
    public TimeRangeList parsePreAssignments(Element root) {

        List<Element> children = root.getChildren(PRE_ASSIGNMENT_ELEMENT);

        List<TimeRange> ranges = new ArrayList<>();
        for (Element c : children) {

            String name = c.getAttributeValue(LABEL_ATTR);
            Instant a = Instant.parse(c.getAttributeValue(ACTIVE_FROM_ATTR));
            Instant b = Instant.parse(c.getAttributeValue(ACTIVE_UNTIL_ATTR));

            DescriptiveMetaData meta = parseMetadata(c.getChild(METADATA_ELEMENT));

            ranges.add(new TimeRange(name, a, b, meta));
        }

        return new TimeRangeList(ranges);
    }

    /**
     * Instants are written with Instant.toString, the ISO-8601 form that parsePreAssignments reads
     * back with Instant.parse.
     */
    public Element writePreAssignments(TimeRangeList ranges) {

        Element root = new Element(PRE_ASSIGNMENTS_ELEMENT);

        for (TimeRange range : ranges.getRanges()) {

            Element elm = new Element(PRE_ASSIGNMENT_ELEMENT)
                    .setAttribute(LABEL_ATTR, range.getName())
                    .setAttribute(ACTIVE_FROM_ATTR, range.getStart().toString())
                    .setAttribute(ACTIVE_UNTIL_ATTR, range.getEnd().toString());

            elm.addContent(writeMetadata(range.getSource()));

            root.addContent(elm);
        }

        return root;
    }

    public Element writePreAssignmentsInfo(Label label) {

        Element e = new Element(PRE_ASSIGNMENTS_INFO_ELEMENT);

        String root = label.getLabel();
        // A null label gives an empty info element, which parsePreAssignmentsInfo turns back into
        // a Label with a null name.
        if (root != null) {
            e.addContent(new Element(PRE_ASSIGNMENTS_ROOT_ELEMENT).setText(root));
        }

        return e;
    }

    public Label parsePreAssignmentsInfo(Element root) {

        Element nameElement = root.getChild(PRE_ASSIGNMENTS_ROOT_ELEMENT);
        String name = null;
        if (nameElement != null)
            name = nameElement.getText();

        return new Label(name);
    }
}
