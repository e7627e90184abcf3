/*
 * Converts media items to and from a descriptive-metadata JDOM element tree, and reads and writes
 * single markers. writeMetadata emits each set value in a fixed element order. readMetadata builds
 * a DescriptiveMetadata for a mount-point path by reading the same elements back, pairing each
 * element with the accessor it was written from. The service held in context supplies the logger,
 * the field definitions that decide how each extra property is encoded, and the tag registry that
 * unknown tag names are added to. Only STRING, TEXT and RATING fields have a value codec;
 * properties of other types fail the Preconditions check when written.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.time.Dates;
import de.lanteno.xml.XmlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class DescriptiveMetadataXml extends XmlNames {

	/**
	 * Shared service; readMetadata may register new tags in it.
	 */
	final DescriptiveMetadataService context;

	/**
	 * Maps each field type to its value codec, and STRING and TEXT share the plain string codec.
	 * It is filled in the constructor.
	 */
	private final Map<FieldType, XmlValueCodec> serializersByType = new HashMap<FieldType, XmlValueCodec>();

	public DescriptiveMetadataXml(final DescriptiveMetadataService aContext) {
		context = aContext;
		serializersByType.put(FieldType.STRING, new StringCodec());
		serializersByType.put(FieldType.TEXT, new StringCodec());
		serializersByType.put(FieldType.RATING, new RatingCodec());
	}

	/**
	 * Builds a marker from its element. The id is taken as found, and the timestamp is parsed from
	 * its child. duration falls back to ZERO when absent, matching writeMarker, which leaves it
	 * out for ZERO. title, description and type are optional.
	 */
	public Marker2 parseUri(final Element element) {
		Preconditions.checkNotNull(element);
		final String id = element.getChildText("id");
		final Element titleElement = element.getChild("title");
		final String title = titleElement != null ? titleElement.getTextTrim() : null;
		final Timestamp2 timestamp = parseTimeValue(element.getChild("timestamp"));
		final Element durationElement = element.getChild("duration");
		final Timestamp2 duration = durationElement != null ? parseTimeValue(durationElement) : Timestamp2.ZERO;
		final Element descriptionElement = element.getChild("description");
		final String description = descriptionElement != null ? descriptionElement.getTextTrim() : null;
		final MarkerBuilder builder = new MarkerBuilder(timestamp).duration(duration).title(title).description(description).id(id);
		final Element typeElement = element.getChild("type");
		if (typeElement != null) {
			builder.type(typeElement.getTextTrim());
		}
		return builder.build();
	}

	/**
	 * Reads a plain long. Text containing a decimal point is treated as a legacy double, converted
	 * through the default time base and logged as a warning. So "1.5" goes through fromDouble,
	 * while "1500" is parsed directly.
	 */
	private long parseTimestamp(final Element element) {
		final String textTrim = element.getTextTrim();
		if (textTrim.contains(".")) {
			context.log.warn("parsing legacy double timestamp for element " + element.getName());
			return TimeBase.DEFAULT.fromDouble(Double.valueOf(textTrim).doubleValue());
		}
		return Long.valueOf(textTrim).longValue();
	}

	/**
	 * Returns the direct marker children in document order, each parsed by parseUri.
	 */
	public List<Marker2> readMarkers(final Element root) {
		@SuppressWarnings("unchecked")
		final List<Element> elements = root.getChildren(MARKER_ELEMENT);
		final List<Marker2> result = new ArrayList<Marker2>();
		for (final Element current : elements) {
			result.add(parseUri(current));
		}
		return result;
	}

	/**
	 * id, timestamp and type are always written. duration is written only when after ZERO, and
	 * title and description only when set, so parseUri reads the missing ones back as ZERO or
	 * null.
	 */
	public Element writeMarker(final Marker2 marker2) {
		final Element entryElement = new Element(MARKER_ELEMENT);
		final Element idElement = new Element(ID_ELEMENT);
		idElement.setText(marker2.getId());
		entryElement.addContent(idElement);
		entryElement.addContent(timeValueElement(marker2.getTimestamp(), "timestamp"));

		final Element typeElement = new Element("type");
		typeElement.setText(marker2.getType());
		entryElement.addContent(typeElement);

		if (marker2.getDuration().isAfter(Timestamp2.ZERO)) {
			entryElement.addContent(timeValueElement(marker2.getDuration(), "duration"));
		}
		if (marker2.getTitle() != null) {
			entryElement.addContent(new Element(TITLE_ELEMENT).setText(marker2.getTitle()));
		}
		if (marker2.getDescription() != null) {
			entryElement.addContent(new Element(DESCRIPTION_ELEMENT).setText(marker2.getDescription()));
		}
		return entryElement;
	}

	/**
	 * Writes the version, optional context info, text fields, dates, points, timecodes, rating,
	 * tag assignments, markers and extra properties. Null values are left out, so readMetadata
	 * sees them as absent.
	 */
	public Element writeMetadata(final MediaItem source) {

		final Element root = new Element(DESCRIPTIVE_METADATA_ELEMENT);
		root.setAttribute(FORMAT_VERSION_ATTRIBUTE2, FORMAT_VERSION2.toString());

		final Element version = new Element(VERSION_ELEMENT);
		// For items built on AbstractDescriptiveMetaData, getDuration returns the version counter.
		version.setText(String.valueOf(source.getDuration()));
		root.addContent(version);

		final FileInfo contextInfo = source.getDetails();
		if (contextInfo != null) {
			final Element contextInfoElement = new Element(CONTEXT_INFO_ELEMENT);
			if (contextInfo.getUrl() != null) {
				final Element urlElement = new Element(URL_ELEMENT);
				urlElement.setText(contextInfo.getUrl().toString());
				contextInfoElement.addContent(urlElement);
			} else {
				context.log.warn("Path not set in context info");
			}

			// Size is written whenever context info is, and readMetadata reads it without checking
			// for the element.
			final Element size = new Element(SIZE_ELEMENT);
			size.setText(String.valueOf(contextInfo.getSize()));
			contextInfoElement.addContent(size);

			final Date modified = contextInfo.getModified();
			// An UNKNOWN date is left out, and readMetadata restores UNKNOWN when the element is
			// missing.
			if (!Dates.UNKNOWN.equals(modified)) {
				final Element lastModifiedElement = writeDate(modified, LAST_MODIFIED_ELEMENT);
				contextInfoElement.addContent(lastModifiedElement);
			}
			root.addContent(contextInfoElement);
		}

		// Elements are named after the field each accessor reads in AbstractDescriptiveMetaData,
		// not after the accessor. For example, getTitle goes to media-id and getShot to scene;
		// readMetadata uses the same pairing.
		if (source.getTitle() != null) {
			final Element mediaID = new Element(MEDIA_ID_ELEMENT);
			mediaID.setText(source.getTitle());
			root.addContent(mediaID);
		}
		if (source.getDescription() != null) {
			final Element titleElement = new Element(TITLE_ELEMENT);
			titleElement.setText(source.getDescription());
			root.addContent(titleElement);
		}
		if (source.getScene() != null) {
			final Element descriptionElement = new Element(DESCRIPTION_ELEMENT);
			descriptionElement.setText(source.getScene());
			root.addContent(descriptionElement);
		}
		if (source.getDate() != null) {
			final Element lastViewedElement = new Element(LAST_VIEWED_ELEMENT);
			// Written as java.sql.Timestamp text (yyyy-mm-dd hh:mm:ss.fffffffff), the form
			// Timestamp.valueOf parses when reading.
			lastViewedElement.setText(new Timestamp(source.getDate().getTime()).toString());
			root.addContent(lastViewedElement);
		}
		if (source.getShot() != null) {
			final Element sceneElement = new Element(SCENE_ELEMENT);
			sceneElement.setText(source.getShot());
			root.addContent(sceneElement);
		}
		if (source.getTake() != null) {
			final Element shotElement = new Element(SHOT_ELEMENT);
			shotElement.setText(source.getTake());
			root.addContent(shotElement);
		}
		if (source.getAngle() != null) {
			final Element takeElement = new Element(TAKE_ELEMENT);
			takeElement.setText(source.getAngle());
			root.addContent(takeElement);
		}
		if (source.getCamera() != null) {
			final Element angleElement = new Element(ANGLE_ELEMENT);
			angleElement.setText(source.getCamera());
			root.addContent(angleElement);
		}
		if (source.getLocation() != null) {
			final Element cameraElement = new Element(CAMERA_ELEMENT);
			cameraElement.setText(source.getLocation());
			root.addContent(cameraElement);
		}
		if (source.getNotes() != null) {
			final Element reelElement = new Element(REEL_ELEMENT);
			reelElement.setText(source.getNotes());
			root.addContent(reelElement);
		}
		if (source.getComment() != null) {
			final Element encoderElement = new Element(ENCODER_ELEMENT);
			encoderElement.setText(source.getComment());
			root.addContent(encoderElement);
		}
		if (source.getOwner() != null) {
			final Element encodingRunInfoElement = new Element(ENCODING_RUN_INFO_ELEMENT);
			encodingRunInfoElement.setText(source.getOwner());
			root.addContent(encodingRunInfoElement);
		}
		// Negative points are not written, but zero is.
		if (source.getFormat() != null && source.getFormat().compareWith(Timestamp2.ZERO) >= 0) {
			root.addContent(timeValueElement(source.getFormat(), IN_POINT_ELEMENT));
		}
		if (source.getAudioFormat() != null && source.getAudioFormat().compareWith(Timestamp2.ZERO) >= 0) {
			root.addContent(timeValueElement(source.getAudioFormat(), OUT_POINT_ELEMENT));
		}
		if (source.getDimensions() != null) {
			final Element startTimecodeElement = new Element(START_TIMECODE_ELEMENT);
			startTimecodeElement.setText(source.getDimensions().toString());
			// The timebase attribute is needed to parse the text back with Timecode.parse.
			startTimecodeElement.setAttribute(TIMEBASE_ATTRIBUTE, source.getDimensions().getTimebase().toString());
			root.addContent(startTimecodeElement);
		}
		if (source.getDisplayDimensions() != null) {
			final Element endTimecodeElement = new Element(END_TIMECODE_ELEMENT);
			endTimecodeElement.setText(source.getDisplayDimensions().toString());
			endTimecodeElement.setAttribute(TIMEBASE_ATTRIBUTE, source.getDisplayDimensions().getTimebase().toString());
			root.addContent(endTimecodeElement);
		}
		if (source.getDefaultFormat() != null && source.getDefaultFormat().compareWith(Timestamp2.ZERO) >= 0) {
			root.addContent(timeValueElement(source.getDefaultFormat(), DISPLAY_FRAME_TIMECODE_ELEMENT));
		}

		// Rating is always written as its numeric value and read back with Rating.fromValue.
		final Element ratingElement = new Element(RATING_ELEMENT);
		ratingElement.setText(String.valueOf(source.getRating().getValue()));
		root.addContent(ratingElement);
		// One element per assignment, with the tag name and the assignment time as attributes.
		for (final KeyedTimestamp currentAssignment : source.getEntries()) {
			final Element tagElement = new Element(TAG_INSTANCE_ELEMENT);
			tagElement.setAttribute(TAG_NAME_ATTRIBUTE, currentAssignment.getKey().getName());
			tagElement.setAttribute(ASSIGNED_ATTRIBUTE, String.valueOf(currentAssignment.getTimestamp()));
			root.addContent(tagElement);
		}
		for (final Marker2 marker : source.getItems()) {
			final Element markerElement = writeMarker(marker);
			root.addContent(markerElement);
		}
		// Each property needs a field definition and a codec for its type even when its value is
		// null. Null values are then skipped, so they come back missing rather than as stored
		// nulls.
		for (final Map.Entry<String, Object> entry : source.getProperties().entrySet()) {
			final String fieldId = entry.getKey();
			final Object value = entry.getValue();
			final FieldDefinition serializer = context.handlers.get(fieldId);
			Preconditions.checkNotNull(serializer, "cannot serialize unknown field %s", fieldId);
			final FieldType type = serializer.getType();
			final XmlValueCodec valueSerializer = serializersByType.get(type);
			Preconditions.checkNotNull(valueSerializer, "no serializer found for type %s for field %s", type, fieldId);
			if (value != null) {
				final Element fieldElement = new Element(FIELD_ELEMENT);
				fieldElement.setAttribute(ID_ELEMENT, fieldId);
				final Element valueElement = new Element(VALUE_ELEMENT);
				valueSerializer.write(valueElement, value);
				fieldElement.addContent(valueElement);
				root.addContent(fieldElement);
			}
		}
		// The guard avoids building the XML string when debug logging is off.
		if (context.log.isDebugEnabled()) {
			context.log.debug("Serialized descriptive metadata:\n{}", XmlUtils.toXmlString(root));
		}
		return root;
	}

	/**
	 * Rejects any root other than descriptive-metadata with a RuntimeException. Missing elements
	 * leave the default value, except the text fields, which are set to null. Values are parsed
	 * without recovery, so a malformed number raises NumberFormatException.
	 */
	public MediaItem readMetadata(final MountPointPath path, final Element root) {
		if (!root.getName().equals(DESCRIPTIVE_METADATA_ELEMENT)) {
			throw new RuntimeException("invalid root element " + root.getName());
		}
		final DescriptiveMetadata result = new DescriptiveMetadata(context, path);
		final Element versionElement = root.getChild(VERSION_ELEMENT);
		if (versionElement != null) {
			result.setVersion(Long.valueOf(versionElement.getTextTrim()).longValue());
		}
		final Element contextInfoElement = root.getChild(CONTEXT_INFO_ELEMENT);
		if (contextInfoElement != null) {
			final Element urlElement = contextInfoElement.getChild(URL_ELEMENT);
			// the url element is left out when the context info had no path
			final String urlString = urlElement != null ? urlElement.getText() : null;
			try {
				final Element lastModifiedElement = contextInfoElement.getChild(LAST_MODIFIED_ELEMENT);
				// A missing url gives null and a missing last-modified gives Dates.UNKNOWN,
				// mirroring what writeMetadata leaves out.
				final FileInfo details = new FileInfo(urlString != null ? new URL(urlString) : null,
					lastModifiedElement != null ? readDate(lastModifiedElement) : Dates.UNKNOWN,
					readLong(contextInfoElement.getChild(SIZE_ELEMENT)));
				result.setDetails(details);
			} catch (final MalformedURLException e) {
				throw new RuntimeException("Invalid url for context info " + urlString);
			}
		}
		final Element mediaIDElement = root.getChild(MEDIA_ID_ELEMENT);
		if (mediaIDElement != null) {
			// Restores the value that getTitle returns, which writeMetadata stored as media-id.
			result.setTitle(mediaIDElement.getText());
		}

		final Element ratingElement = root.getChild(RATING_ELEMENT);
		if (ratingElement != null) {
			result.setRating(Rating.fromValue(Integer.parseInt(ratingElement.getTextTrim())));
		}
		// getChildText yields null for a missing element, so these calls clear any field absent
		// from the XML.
		result.setDescription(root.getChildText(TITLE_ELEMENT));
		result.setScene(root.getChildText(DESCRIPTION_ELEMENT));
		result.setShot(root.getChildText(SCENE_ELEMENT));
		result.setAngle(root.getChildText(TAKE_ELEMENT));
		result.setCamera(root.getChildText(ANGLE_ELEMENT));
		result.setLocation(root.getChildText(CAMERA_ELEMENT));
		result.setNotes(root.getChildText(REEL_ELEMENT));
		result.setTake(root.getChildText(SHOT_ELEMENT));
		result.setComment(root.getChildText(ENCODER_ELEMENT));
		result.setOwner(root.getChildText(ENCODING_RUN_INFO_ELEMENT));

		final Element lastViewedElement = root.getChild(LAST_VIEWED_ELEMENT);
		if (lastViewedElement != null) {
			// Parses the java.sql.Timestamp text that writeMetadata wrote.
			result.setDate(Timestamp.valueOf(lastViewedElement.getTextTrim()));
		}
		final Element inPointElement = root.getChild(IN_POINT_ELEMENT);
		if (inPointElement != null) {
			result.setFormat(parseTimeValue(inPointElement));
		}
		final Element outPointElement = root.getChild(OUT_POINT_ELEMENT);
		if (outPointElement != null) {
			result.setAudioFormat(parseTimeValue(outPointElement));
		}
		final Element startTimecodeElement = root.getChild(START_TIMECODE_ELEMENT);
		if (startTimecodeElement != null) {
			// The timebase attribute is read first because Timecode.parse needs it to interpret
			// the text.
			final TimeBase timebase = TimeBase.parse(startTimecodeElement.getAttributeValue(TIMEBASE_ATTRIBUTE));
			final Timecode duration = Timecode.parse(timebase, startTimecodeElement.getTextTrim());
			result.setDimensions(duration);
		}
		final Element endTimecodeElement = root.getChild(END_TIMECODE_ELEMENT);
		if (endTimecodeElement != null) {
			final TimeBase timebase = TimeBase.parse(endTimecodeElement.getAttributeValue(TIMEBASE_ATTRIBUTE));
			final Timecode duration = Timecode.parse(timebase, endTimecodeElement.getTextTrim());
			result.setDisplayDimensions(duration);
		}
		final Element displayFrameTimecodeElement = root.getChild(DISPLAY_FRAME_TIMECODE_ELEMENT);
		if (displayFrameTimecodeElement != null) {
			result.setDefaultFormat(parseTimeValue(displayFrameTimecodeElement));
		}

		@SuppressWarnings("unchecked")
		final List<Element> children = root.getChildren(TAG_INSTANCE_ELEMENT);
		// Tag names not yet known to the service are created and registered there.
		// addTagAssignment then keeps the stored time instead of stamping a new one.
		for (final Element currentElement : children) {
			final String tagName = currentElement.getAttributeValue(TAG_NAME_ATTRIBUTE);
			CacheKey tag = context.findTag(tagName);
			if (tag == null) {
				context.log.debug("auto-adding unknown tag " + tagName + ", ignoring");
				tag = new CacheKey(tagName);
				context.addTag(tag);
			}
			result.addTagAssignment(new KeyedTimestamp(tag, Long.valueOf(currentElement.getAttributeValue(ASSIGNED_ATTRIBUTE)).longValue()));
		}
		// addItem re-sorts after each marker, so the order in the file does not matter.
		for (final Marker2 current : readMarkers(root)) {
			result.addItem(current);
		}

		final List<Element> fieldElements = root.getChildren(FIELD_ELEMENT);
		// Each field needs a known definition, and a field element with no value child is stored
		// as a null property.
		for (final Element currentFieldElement : fieldElements) {
			final String fieldId = currentFieldElement.getAttributeValue(ID_ELEMENT);
			final FieldDefinition serializer = context.handlers.get(fieldId);
			Preconditions.checkNotNull(serializer, "cannot deserialize unknown field %s", fieldId);
			final FieldType type = serializer.getType();
			final XmlValueCodec valueSerializer = serializersByType.get(type);
			Preconditions.checkNotNull(serializer, "no serializer found for type %s for field %s", type, fieldId);
			final Element valueElement = currentFieldElement.getChild(VALUE_ELEMENT);
			final Object value = valueElement != null ? valueSerializer.read(valueElement) : null;
			result.setProperty(fieldId, value);
		}

		return result;
	}

}
