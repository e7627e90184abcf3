/*
 * Element names, attribute names and the format version shared by the descriptive metadata reader
 * and writer. Changing a value changes the stored format, and existing files would no longer match
 * the names readMetadata looks for.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.base.Version;
import de.lanteno.media.av.xml.XmlMetadataCodec;

class XmlNames extends XmlMetadataCodec {
	/**
	 * Written as the format-version attribute on the root; readMetadata does not check it.
	 */
	protected static final Version FORMAT_VERSION2 = new Version(0, 2, 0);
	protected static final String DESCRIPTIVE_METADATA_ELEMENT = "descriptive-metadata";
	protected static final String FORMAT_VERSION_ATTRIBUTE2 = "format-version";
	protected static final String MARKER_ELEMENT = "marker";
	/**
	 * Serves both as the marker id element and as the id attribute of field elements.
	 */
	protected static final String ID_ELEMENT = "id";
	protected static final String ENCODER_ELEMENT = "encoder";
	protected static final String ENCODING_RUN_INFO_ELEMENT = "encoding-run-info";
	protected static final String MEDIA_ID_ELEMENT = "media-id";
	protected static final String TITLE_ELEMENT = "title";
	protected static final String DESCRIPTION_ELEMENT = "description";
	protected static final String SCENE_ELEMENT = "scene";
	protected static final String SHOT_ELEMENT = "shot";
	protected static final String TAKE_ELEMENT = "take";
	protected static final String ANGLE_ELEMENT = "angle";
	protected static final String CAMERA_ELEMENT = "camera";
	protected static final String REEL_ELEMENT = "reel";
	/**
	 * The only camelCase name here; stored files use it in exactly this form.
	 */
	protected static final String LAST_VIEWED_ELEMENT = "lastViewed";
	protected static final String TAG_INSTANCE_ELEMENT = "tag-instance";
	protected static final String TAG_NAME_ATTRIBUTE = "tag-name";
	/**
	 * Holds the assignment time as a decimal long.
	 */
	protected static final String ASSIGNED_ATTRIBUTE = "assigned";
	protected static final String VERSION_ELEMENT = "version";
	protected static final String CONTEXT_INFO_ELEMENT = "context-info";
	protected static final String URL_ELEMENT = "url";
	protected static final String RATING_ELEMENT = "rating";
	protected static final String SIZE_ELEMENT = "size";
	protected static final String LAST_MODIFIED_ELEMENT = "last-modified";
	protected static final String IN_POINT_ELEMENT = "in-point";
	protected static final String OUT_POINT_ELEMENT = "out-point";
	protected static final String START_TIMECODE_ELEMENT = "start-timecode";
	protected static final String END_TIMECODE_ELEMENT = "end-timecode";
	/**
	 * Attribute on start-timecode and end-timecode that gives the time base Timecode.parse needs.
	 */
	protected static final String TIMEBASE_ATTRIBUTE = "timebase";
	protected static final String DISPLAY_FRAME_TIMECODE_ELEMENT = "display-frame-timecode";
	/**
	 * Wraps one extra property. Its id attribute names the field definition, and its value child
	 * holds the value written by the codec.
	 */
	protected static final String FIELD_ELEMENT = "field";
	protected static final String VALUE_ELEMENT = "value";
}
