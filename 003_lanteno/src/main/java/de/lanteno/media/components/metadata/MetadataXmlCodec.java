/*
 * Converts descriptive metadata between the data model and JDOM elements in both directions.
 * Writing goes through descriptiveMetadataToXml, which emits fixed elements for the built-in
 * properties and hands markers to markerToXml and user fields to the type-keyed codecs in
 * SERIALIZERS. parseAdditionalMetadata reads those elements back by name, with parseUri and
 * checkFormatVersion handling markers. The field registry given to the constructor is shared
 * state: it supplies each user field's type in both directions, and parsing adds tags it does not
 * yet know. Pre-assignment segment lists and their label each use a writer and reader that mirror
 * each other.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.base.Version;
import de.lanteno.content.FileAttributes;
import de.lanteno.xml.XmlElements;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for importing / exporting XML metadata into the structured data model.
 */
@SuppressWarnings("unchecked")
public class MetadataXmlCodec extends de.lanteno.media.components.metadataxml.MetadataXmlCodec {

	private final static Logger LOG = LoggerFactory.getLogger(MetadataXmlCodec.class.getName());

	public static final String XML = "xml";
	
	/**
	 * Rendered with toTruncatedString(3) into the format-version attribute of every
	 * descriptive-metadata element this class writes.
	 */
	private static final Version FORMAT_VERSION = new Version(0, 4, 0);

	static final Namespace NAMESPACE = Namespace.getNamespace("https://lanteno.software/media");

	private static final String FORMAT_VERSION_ATTR = "format-version";
	private static final String MARKER_ELEMENT = "marker";

	/**
	 * Root name that parseCleanAperture requires; each descriptive-metadata child of such a root
	 * is one metadata record.
	 */
	public static final String EXPORT_ELEMENT = "descriptive-metadata-export";

	public static final String METADATA_ELEMENT = "descriptive-metadata";

	// tags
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

	// general
	private static final String CONTEXT_INFO_ELEMENT = "context-info";
	private static final String URL_ELEMENT = "url";
	private static final String SIZE_ELEMENT = "size";
	private static final String LAST_MODIFIED_ELEMENT = "last-modified";

	// fields
	private static final String FIELD_ELEMENT = "field";
	private static final String VALUE_ELEMENT = "value";
	private static final String ID_ATTR = "id";

	// presets
	private static final String PRESET_NAME_ELEMENT = "preset-name";
	private static final String PRESET_ID_ATTR = "preset-id";
	private static final String PRE_ASSIGNMENTS_ELEMENT = "pre-assignments";
	private static final String PRE_ASSIGNMENT_ELEMENT = "pre-assignment";

	private static final String LABEL_ATTR = "label";
	private static final String ACTIVE_FROM_ATTR = "active-from";

	private static final String ACTIVE_UNTIL_ATTR = "active-until";

	private static final String PRE_ASSIGNMENTS_INFO_ELEMENT = "pre-assignments-info";
	private static final String PRE_ASSIGNMENTS_ROOT_ELEMENT = "pre-assignments-root";

	/**
	 * Keyed by a user field's declared type and filled once in the static block, so all instances
	 * share it. Only STRING, TEXT and RATING have codecs, so writing a user field of any other
	 * type fails in checkNotNull with a NullPointerException.
	 */
	private static final Map<NumericMediaFormat, FieldCodec> SERIALIZERS = new HashMap<>();

	static {
		SERIALIZERS.put(NumericMediaFormat.STRING, new StringCodec());
		SERIALIZERS.put(NumericMediaFormat.TEXT, new StringCodec());
		SERIALIZERS.put(NumericMediaFormat.RATING, new RatingCodec());;
	}
	/**
	 * Queried by field id for each user field's type in both directions, and by tag name during
	 * parsing, where missing tags are added to it.
	 */
	private final DescriptiveMetadataManager fieldRegistry;

	public MetadataXmlCodec(DescriptiveMetadataManager descriptiveMetadataManager) {
		this.fieldRegistry = descriptiveMetadataManager;
	}

	/**
	 * Is responsible for serializing / deserializing values depending on the type
	 *
	 */
	private static abstract class FieldCodec {

		abstract Object readValue(Element element);
		abstract void writeValue(Element element, Object value);

	}

	/**
	 *
	 * Delegates to {@code String.valueOf(Object)}
	 *
	 */
	private static class StringCodec extends FieldCodec {

		@Override
		Object readValue(Element element) {
			// Returns the raw text without trimming, so whitespace around the value is kept in the
			// stored user value.
			return element.getText();
		}

		@Override
		void writeValue(Element element, Object object) {
			// A null value leaves the element without text; descriptiveMetadataToXml never passes
			// null because it skips null entries first.
			if (object != null) {
				element.setText(String.valueOf(object));
			}
		}

	}

	/**
	 *
	 * Expects an {@code instanceof Rating} and writes its stars as the element text
	 *
	 */
	private static class RatingCodec extends FieldCodec {

		@Override
		Object readValue(Element element) {
			// The text goes to Integer.parseInt untrimmed, so surrounding whitespace or
			// non-numeric text throws NumberFormatException. For example, text "3" yields
			// Rating.fromStars(3).
			String stars = element.getText();
			return Rating.fromStars(Integer.parseInt(stars));
		}

		@Override
		void writeValue(Element element, Object object) {
			// instanceof is false for null, so both null and any non-Rating value throw
			// IllegalArgumentException here.
			checkArgument(object instanceof Rating, "expected type rating but got %s", object);
			element.setText(String.valueOf(((Rating) object).getStars()));
		}

	}

	/**
	 * Reads one marker element and throws NullPointerException on a null element. Id, title,
	 * description and type are optional children; title, description and type are trimmed, and
	 * type is only set on the builder when present. Duration falls back to RationalTime.ZERO when
	 * absent, which is how markerToXml's omitted non-positive durations come back.
	 */
	public Marker parseUri(Element ele) {
		checkNotNull(ele);
		String id = ele.getChildText("id");
		String title = null;
		Element child_title = ele.getChild("title");
		if (child_title != null) {
			title = child_title.getTextTrim();
		}
		RationalTime timestamp = parseTimeValue(ele.getChild("timestamp"));
		RationalTime duration = RationalTime.ZERO;
		Element child_duration = ele.getChild("duration");
		if (child_duration != null) {
			duration = parseTimeValue(child_duration);
		}
		String description = null;
		Element child_description = ele.getChild("description");
		if (child_description != null) {
			description = child_description.getTextTrim();
		}
		Marker.MarkerBuilder markerBuilder = new Marker.MarkerBuilder(timestamp)
				.setDuration(duration)
				.setTitle(title)
				.setDescription(description)
				.setId(id);
		Element child_type = ele.getChild("type");
		if (child_type != null) {
			markerBuilder.setType(child_type.getTextTrim());
		}
		return markerBuilder.build();
	}
	

	private long parseTimestamp(Element ele) {
		String s = ele.getTextTrim();
		if (s.contains(".")) {
			LOG.warn("parsing legacy double timestamp for element " + ele.getName());
			return TimeBase.MICROSECONDS.secondsToTicks(Double.parseDouble(s));
		}
		else {
			return Long.parseLong(s);
		}
	}

	/**
	 * Parses all marker child elements of the given element.
	 * 
	 * @param doc the element containing the markers
	 * 
	 * @return a list with the parsed markers
	 */
	public List<Marker> checkFormatVersion(Element doc) {
		// Collects only the direct marker children of doc, in document order, each through
		// parseUri. The result is a mutable list, and it is empty when doc has no marker children.
		List<Marker> ret = new ArrayList<>();
		Element root = doc;

		List<Element> children = root.getChildren(MARKER_ELEMENT);
		for (Element ele : children) {
			Marker marker = parseUri(ele);
			ret.add(marker);
		}
		return ret;
	}

	/**
	 * Id, timestamp and type are always written. Duration is written only when strictly after
	 * ZERO, and title and description only when non-null. For example, a marker with zero duration
	 * is written without a duration element, and parseUri restores it as ZERO.
	 */
	public Element markerToXml(Marker marker) {
		Element ele = new Element(MARKER_ELEMENT);
		ele.addContent(new Element("id").setText(marker.getId()));
		ele.addContent(timeValueElement(marker.getTimestamp(), "timestamp"));
		ele.addContent(new Element("type").setText(marker.getType()));
		if (marker.getDuration().isAfter(RationalTime.ZERO)) {
			ele.addContent(timeValueElement(marker.getDuration(), "duration"));
		}
		if (marker.getTitle() != null) {
			ele.addContent(new Element("title").setText(marker.getTitle()));
		}
		if (marker.getDescription() != null) {
			ele.addContent(new Element("description").setText(marker.getDescription()));
		}
		return ele;
	}

	/**
	 * Generates an xml representation of the additional metadata.
	 * 
	 * 
	 * @param metadata the metadata instance
	 * @return a xml representation of the metadata object
	 */
	public Element descriptiveMetadataToXml(DescriptiveMetaData metadata) {
		// Children are appended in a fixed order: version, context info, preset name, the text
		// properties, time values, LUTs, rating, tags, markers, then user fields.
		// parseAdditionalMetadata finds children by name, not by position.
		Element root = new Element(METADATA_ELEMENT);
		root.setAttribute(FORMAT_VERSION_ATTR, FORMAT_VERSION.toTruncatedString(3));
		final Element version = new Element(VERSION_ELEMENT);
		version.setText(String.valueOf(metadata.getVersion()));
		root.addContent(version);

		final DescriptiveMetaData.ContextInfo contextInfo = metadata.getContextInfo();
		if (contextInfo != null) {
			Element ele = new Element(CONTEXT_INFO_ELEMENT);
			if (contextInfo.getUrl() != null) {
				ele.addContent(new Element(URL_ELEMENT).setText(contextInfo.getUrl().toString()));
			}
			else {
				LOG.warn("Path not set in context info");
			}
			// The size element carries contextInfo.getEncodeTime(). On parsing, that element
			// becomes the third ContextInfo constructor argument, which defaults to -1 when the
			// element is absent.
			ele.addContent(new Element(SIZE_ELEMENT).setText(String.valueOf(contextInfo.getEncodeTime())));
			Date date = contextInfo.getDate();
			// A date equal to FileAttributes.UNSET_TIME is left out just like a null date, so on
			// parsing both come back as null.
			if (date != null && !FileAttributes.UNSET_TIME.equals(date.toInstant())) {
				ele.addContent(dateElement(date, LAST_MODIFIED_ELEMENT));
			}
			root.addContent(ele);
		}


		// The alias goes into the preset-id attribute while the label is a child element. The
		// parser reads the label only when that attribute exists, so a label without an alias is
		// not restored.
		if (metadata.getAlias() != null) {
			root.setAttribute(PRESET_ID_ATTR, metadata.getAlias());
		}
		if (metadata.getLabel() != null) {
			root.addContent(new Element(PRESET_NAME_ELEMENT).setText(metadata.getLabel()));
		}

		if (metadata.getMediaId() != null) {
			root.addContent(new Element(MEDIA_ID_ELEMENT).setText(metadata.getMediaId()));
		}
		if (metadata.getTitle() != null) {
			root.addContent(new Element(TITLE_ELEMENT).setText(metadata.getTitle()));
		}
		if (metadata.getDescription() != null) {
			root.addContent(new Element(DESCRIPTION_ELEMENT).setText(metadata.getDescription()));
		}

		if (metadata.getScene() != null) {
			root.addContent(new Element(SCENE_ELEMENT).setText(metadata.getScene()));
		}
		if (metadata.getShot() != null) {
			root.addContent(new Element(SHOT_ELEMENT).setText(metadata.getShot()));
		}
		if (metadata.getTake() != null) {
			root.addContent(new Element(TAKE_ELEMENT).setText(metadata.getTake()));
		}
		if (metadata.getAngle() != null) {
			root.addContent(new Element(ANGLE_ELEMENT).setText(metadata.getAngle()));
		}
		if (metadata.getCamera() != null) {
			root.addContent(new Element(CAMERA_ELEMENT).setText(metadata.getCamera()));
		}
		if (metadata.getReel() != null) {
			root.addContent(new Element(REEL_ELEMENT).setText(metadata.getReel()));
		}


		if (metadata.getEncoder() != null) {
			root.addContent(new Element(ENCODER_ELEMENT).setText(metadata.getEncoder()));
		}
		if (metadata.getEncodingRunInfo() != null) {
			root.addContent(new Element(ENCODING_RUN_INFO_ELEMENT).setText(metadata.getEncodingRunInfo()));
		}

		// In, out and display-frame values below ZERO are omitted, while ZERO itself passes the >=
		// 0 test and is written.
		if (metadata.getInPoint() != null && metadata.getInPoint().compareValue(RationalTime.ZERO) >= 0) {
			root.addContent(timeValueElement(metadata.getInPoint(), IN_POINT_ELEMENT));
		}
		if (metadata.getOutPoint() != null && metadata.getOutPoint().compareValue(RationalTime.ZERO) >= 0) {
			root.addContent(timeValueElement(metadata.getOutPoint(), OUT_POINT_ELEMENT));
		}
		// Stored as timecode text plus a timebase attribute. Reading needs both: TimeBase.parse
		// takes the attribute and Timecode.parse takes the trimmed text.
		if (metadata.getStartTimecode() != null) {
			root.addContent(new Element(START_TIMECODE_ELEMENT)
					.setText(metadata.getStartTimecode().toString())
					.setAttribute(TIMEBASE_ATTR, metadata.getStartTimecode().getTimebase().toString()));
		}
		if (metadata.getEndTimecode() != null) {
			root.addContent(new Element(END_TIMECODE_ELEMENT)
					.setText(metadata.getEndTimecode().toString())
					.setAttribute(TIMEBASE_ATTR, metadata.getEndTimecode().getTimebase().toString()));
		}
		if (metadata.getDisplayFrameTimecode() != null && metadata.getDisplayFrameTimecode().compareValue(RationalTime.ZERO) >= 0) {
			root.addContent(timeValueElement(metadata.getDisplayFrameTimecode(), DISPLAY_FRAME_TIMECODE_ELEMENT));
		}

		if (metadata.getCameraLut() != null) {
			root.addContent(new Element(CAMERA_LUT_ELEMENT).setText(metadata.getCameraLut()));
		}
		if (metadata.getCreativeLut() != null) {
			root.addContent(new Element(CREATIVE_LUT_ELEMENT).setText(metadata.getCreativeLut()));
		}

		// Written unconditionally, unlike the optional properties above, so getRating() must
		// return a non-null rating here.
		Element rating = new Element(RATING_ELEMENT);
		rating.setText(String.valueOf(metadata.getRating().getStars()));
		root.addContent(rating);

		// Each tag assignment becomes a tag-instance element, with the tag name and the assignment
		// timestamp as attributes.
		for (TagAssignment assignment : metadata.getTagAssignments()) {
			root.addContent(new Element(TAG_INSTANCE_ELEMENT)
					.setAttribute(TAG_NAME_ATTR, assignment.getTag().getName())
					.setAttribute(ASSIGNED_ATTR, String.valueOf(assignment.getTimestamp())));
		}

		for (Marker marker : metadata.getMarkers()) {
			root.addContent(markerToXml(marker));
		}


		// Each entry needs a registered provider and a codec for that provider's type, or
		// checkNotNull throws NullPointerException. These checks run before the null test, so a
		// null value under an unregistered key still fails. A null value under a registered key is
		// simply not written.
		for (Map.Entry<String, Object> entry : metadata.getUserData().entrySet()) {
			String key = entry.getKey();
			Object object = entry.getValue();
			MetadataField provider = fieldRegistry.getProvider(key);
			checkNotNull(provider, "cannot serialize unknown field %s", key);
			NumericMediaFormat propertyType = provider.getType();
			FieldCodec codec = SERIALIZERS.get(propertyType);
			checkNotNull(codec, "no serializer found for type %s for field %s", propertyType, key);

			if (object != null) {
				Element field = new Element(FIELD_ELEMENT);
				field.setAttribute(ID_ATTR, key);

				Element value = new Element(VALUE_ELEMENT);
				codec.writeValue(value, object);
				field.addContent(value);

				root.addContent(field);
			}

		}

		// Guarded so the pretty-printed copy of the tree is only produced when debug logging is
		// enabled.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Serialized descriptive metadata:\n{}", XmlElements.toPrettyString(root));
		}

		return root;
	}

	ImmutableList<DescriptiveMetaData> parseCleanAperture(Element root) {
		// checkArgument throws IllegalArgumentException when the root is not
		// descriptive-metadata-export.
		checkArgument(EXPORT_ELEMENT.equals(root.getName()), "invalid root element " + root.getName());
		ArrayList<DescriptiveMetaData> ret = Lists.newArrayList();
		Iterable<Element> children = root.getChildren(METADATA_ELEMENT);
		// Children are parsed in document order, and one failing child aborts the whole call. The
		// result is an immutable copy of the collected list.
		for (Element ele : children) {
			DescriptiveMetaData metadata = parseAdditionalMetadata(ele);
			ret.add(metadata);
		}
		return ImmutableList.copyOf(ret);
	}

	/**
	 * Imports descriptive metadata from an xml element. This process requires the root element to be descriptive-metadata.
	 *
	 * @param root the root element
	 * @return the metadata object
	 * @throws RuntimeException in case the document is missing the root element descriptive-metadata
	 */
	public DescriptiveMetaData parseAdditionalMetadata(Element root) {
		// Throws a plain RuntimeException on a wrong root name, unlike the
		// IllegalArgumentException in parseCleanAperture.
		if (!root.getName().equals(METADATA_ELEMENT)) {
			throw new RuntimeException("invalid root element " + root.getName());
		}
		DescriptiveMetaData metaData = new DescriptiveMetaData();

		// version
		Element version_ele = root.getChild(VERSION_ELEMENT);
		if (version_ele != null) {
			// The version text must be a whole number; otherwise Long.parseLong throws
			// NumberFormatException.
			metaData.setVersion(Long.parseLong(version_ele.getTextTrim()));
		}

		// general info
		Element context_info = root.getChild(CONTEXT_INFO_ELEMENT);
		if (context_info != null) {
			String url = context_info.getChildText(URL_ELEMENT);
			// A missing url or last-modified element becomes null, and a missing size becomes -1L.
			// An unparsable url is rethrown as a RuntimeException naming the url.
			try {
				Element lastModified = context_info.getChild(LAST_MODIFIED_ELEMENT);
				Element size = context_info.getChild(SIZE_ELEMENT);
				metaData.setContextInfo(new DescriptiveMetaData.ContextInfo(url != null ? new URL(url) : null,
						lastModified != null ? parseDate(lastModified) : null, size != null ? parseLong(size) : -1L));
			}
			catch (MalformedURLException e) {
				throw new RuntimeException("Invalid url for context info " + url);
			}
		}

		// The preset name is read only alongside a preset-id attribute, mirroring how the writer
		// splits alias and label.
		String preset = root.getAttributeValue(PRESET_ID_ATTR);
		if (preset != null) {
			metaData.setAlias(preset);
			metaData.setLabel(root.getChildText(PRESET_NAME_ELEMENT));
		}

		Element media_id_ele = root.getChild(MEDIA_ID_ELEMENT);
		if (media_id_ele != null) {
			// Uses getText, so unlike the trimmed rating and timecodes, whitespace around the
			// media id is kept.
			metaData.setMediaId(media_id_ele.getText());
		}

		Element rating_ele = root.getChild(RATING_ELEMENT);
		// The rating text is trimmed before Integer.parseInt. Without a rating element, setRating
		// is not called.
		if (rating_ele != null) {
			metaData.setRating(Rating.fromStars(Integer.parseInt(rating_ele.getTextTrim())));
		}
		// getChildText returns null for a missing child, so each of these properties is explicitly
		// set to null when its element is absent.
		metaData.setTitle(root.getChildText(TITLE_ELEMENT));
		metaData.setDescription(root.getChildText(DESCRIPTION_ELEMENT));
		metaData.setScene(root.getChildText(SCENE_ELEMENT));
		metaData.setTake(root.getChildText(TAKE_ELEMENT));
		metaData.setAngle(root.getChildText(ANGLE_ELEMENT));
		metaData.setCamera(root.getChildText(CAMERA_ELEMENT));
		metaData.setReel(root.getChildText(REEL_ELEMENT));
		metaData.setShot(root.getChildText(SHOT_ELEMENT));
		metaData.setEncoder(root.getChildText(ENCODER_ELEMENT));
		metaData.setEncodingRunInfo(root.getChildText(ENCODING_RUN_INFO_ELEMENT));

		Element inPoint = root.getChild(IN_POINT_ELEMENT);
		if (inPoint != null) {
			metaData.setInPoint(parseTimeValue(inPoint));
		}

		Element outPoint = root.getChild(OUT_POINT_ELEMENT);
		if (outPoint != null) {
			metaData.setOutPoint(parseTimeValue(outPoint));
		}

		Element startTimecode = root.getChild(START_TIMECODE_ELEMENT);
		if (startTimecode != null) {
			// The timebase attribute must be present along with the text, since both feed the
			// parse calls.
			metaData.setStartTimecode(Timecode.parse(TimeBase.parse(startTimecode.getAttributeValue(TIMEBASE_ATTR)), startTimecode.getTextTrim()));
		}
		Element endTimecode = root.getChild(END_TIMECODE_ELEMENT);
		if (endTimecode != null) {
			metaData.setEndTimecode(Timecode.parse(TimeBase.parse(endTimecode.getAttributeValue(TIMEBASE_ATTR)), endTimecode.getTextTrim()));
		}

		Element displayFrameTimecode = root.getChild(DISPLAY_FRAME_TIMECODE_ELEMENT);
		if (displayFrameTimecode != null) {
			metaData.setDisplayFrameTimecode(parseTimeValue(displayFrameTimecode));
		}

		metaData.setCameraLut(root.getChildText(CAMERA_LUT_ELEMENT));
		metaData.setCreativeLut(root.getChildText(CREATIVE_LUT_ELEMENT));

		// Tag names not yet in the registry are created and added to it, so parsing changes shared
		// registry state that later lookups will see.
		List<Element> children = root.getChildren(TAG_INSTANCE_ELEMENT);
		for (Element ele : children) {
			String name = ele.getAttributeValue(TAG_NAME_ATTR);
			MediaItemId tag = fieldRegistry.getTag(name);
			if (tag == null) {
				tag = new MediaItemId(name);
				fieldRegistry.addTag(tag);
			}
			// An assignment without an assigned attribute is stamped with the current time in
			// milliseconds, so the same input can parse to different timestamps.
			String assigned = ele.getAttributeValue(ASSIGNED_ATTR);
			metaData.addTagAssignment(new TagAssignment(tag, assigned != null ? Long.parseLong(assigned)
					: System.currentTimeMillis()));
		}

		for (Marker marker : checkFormatVersion(root)) {
			metaData.addMarker(marker);
		}

		List<Element> custom_field_nodes = root.getChildren(FIELD_ELEMENT);

		// Fields whose id is unknown to the registry are logged and dropped, not stored.
		for (Element field : custom_field_nodes) {
			String id = field.getAttributeValue(ID_ATTR);
			MetadataField provider = fieldRegistry.getProvider(id);
			if (provider != null) {
				NumericMediaFormat propertyType = provider.getType();
				FieldCodec codec = SERIALIZERS.get(propertyType);

				checkNotNull(provider, "no serializer found for type %s for field %s", propertyType, id);

				Element value = field.getChild(VALUE_ELEMENT);

				// A known field with no value child is stored as a null user value.
				Object nonNull = value != null ? codec.readValue(value) : null;

				metaData.putUserValue(id, nonNull);
			}
			else {
				LOG.warn("Ignoring unknown field {}", id);
			}
		}

		return metaData;
	}


	/**
	 * Reads the pre-assignment children of the element that preAssignmentsToXml produces. Each
	 * child needs active-from and active-until attributes in the ISO-8601 form Instant.toString
	 * writes; otherwise Instant.parse throws. Each child also needs a descriptive-metadata child,
	 * because without one parseAdditionalMetadata throws NullPointerException on root.getName().
	 */
	public SegmentList parseMetadataItem(Element root) {
		List<Element> children = root.getChildren(PRE_ASSIGNMENT_ELEMENT);
		List<Segment> segments = new ArrayList<>();
		for (Element ele : children) {
			String id = ele.getAttributeValue(LABEL_ATTR);
			Instant from = Instant.parse(ele.getAttributeValue(ACTIVE_FROM_ATTR));
			Instant until = Instant.parse(ele.getAttributeValue(ACTIVE_UNTIL_ATTR));
			DescriptiveMetaData metaData = parseAdditionalMetadata(ele.getChild(METADATA_ELEMENT));
			Segment segment = new Segment(id, from, until, metaData);
			segments.add(segment);
		}
		return new SegmentList(segments);
	}

	/**
	 * Inverse of parseMetadataItem: each segment's id, start and end become attributes, and its
	 * getCategory() metadata is nested through descriptiveMetadataToXml.
	 */
	public Element preAssignmentsToXml(SegmentList list) {
		Element root = new Element(PRE_ASSIGNMENTS_ELEMENT);
		List<Segment> segments = list.getSegments();
		for (Segment segment : segments) {
			Element segment_ele = new Element(PRE_ASSIGNMENT_ELEMENT)
					.setAttribute(LABEL_ATTR, segment.getId())
					.setAttribute(ACTIVE_FROM_ATTR, segment.getStart().toString())
					.setAttribute(ACTIVE_UNTIL_ATTR, segment.getEnd().toString());
			segment_ele.addContent(descriptiveMetadataToXml(segment.getCategory()));
			root.addContent(segment_ele);
		}
		return root;
	}

	/**
	 * A null label value produces an empty pre-assignments-info element, which
	 * parseContainerKeywords reads back as a Label with a null value.
	 */
	public Element preAssignmentsInfoToXml(Label label) {
		Element root = new Element(PRE_ASSIGNMENTS_INFO_ELEMENT);
		String value = label.getValue();
		if (value != null) {
			root.addContent(new Element(PRE_ASSIGNMENTS_ROOT_ELEMENT).setText(value));
		}
		return root;
	}

	public Label parseContainerKeywords(Element element) {
		String value = null;
		Element root = element.getChild(PRE_ASSIGNMENTS_ROOT_ELEMENT);
		if (root != null) {
			// Uses getText, so whitespace around the stored value survives the round trip
			// unchanged.
			value = root.getText();
		}
		return new Label(value);
	}

}
