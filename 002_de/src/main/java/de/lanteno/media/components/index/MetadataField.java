/*
 * Defines the named fields of the index schema as shared constants, each with a value class and
 * stored, queryable and multi-valued flags, plus fields built on demand from user-defined
 * FieldDefinitions. Instances come only from the private constructors, and the shorter
 * constructors fill defaults down a chain. A name alone means a String value, and each field built
 * through the chain is stored, queryable and multi-valued. fromDynamicField is the only path here
 * that yields a single-valued field. Equality is not overridden, so fields compare by identity,
 * and each fromDynamicField call returns a new, distinct object.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.metadata.FieldDefinition;
import de.lanteno.media.components.metadata.FieldType;

import java.util.Date;

public class MetadataField {

	/**
	 * Built from the name alone, so it is a String field that is stored, queryable and
	 * multi-valued.
	 */
	public static final MetadataField ID = new MetadataField ("id");
	public static final MetadataField ID_LOWER_CASE = new MetadataField ("idLowerCase");
	public static final MetadataField MOUNT_POINT_ID = new MetadataField ("mountPointID");
	public static final MetadataField VOLUME_ID = new MetadataField ("volumeID");
	public static final MetadataField ENTRY_TYPE = new MetadataField ("entryType");
	public static final MetadataField NAME = new MetadataField ("name");
	public static final MetadataField NAME_LOWER_CASE = new MetadataField ("nameLowerCase");
	public static final MetadataField FILE_EXTENSION = new MetadataField ("fileExtension");
	/**
	 * The four-argument form sets the value class and passes true for stored and queryable. The
	 * chain still sets multi-valued to true.
	 */
	public static final MetadataField FILE_SIZE = new MetadataField ("fileSize", Long.class, true, true);
	public static final MetadataField READABLE = new MetadataField ("readable", Boolean.class, true, true);	
	public static final MetadataField WRITABLE = new MetadataField ("writable", Boolean.class, true, true);
	public static final MetadataField FILE_LAST_MODIFIED = new MetadataField ("fileLastModified", Date.class, true, true);

	/**
	 * These timestamp fields are all Date-valued and built the same way as FILE_LAST_MODIFIED.
	 */
	public static final MetadataField FILE_DATA_LAST_INDEXED = new MetadataField ("fileDataLastIndexed", Date.class, true, true);
	public static final MetadataField FILE_DATA_ITEMS_LAST_INDEXED = new MetadataField ("fileDataItemsLastIndexed", Date.class, true, true);
	public static final MetadataField FILE_DATA_DESCENDANTS_LAST_INDEXED = new MetadataField ("fileDataDescendantsLastIndexed", Date.class, true, true);
	public static final MetadataField FOLDER_DATA_LAST_INDEXED = new MetadataField ("folderDataLastIndexed", Date.class, true, true);
	public static final MetadataField FOLDER_DATA_CHILDREN_LAST_INDEXED = new MetadataField ("folderDataChildrenLastIndexed", Date.class, true, true);
	public static final MetadataField FOLDER_DATA_DESCENDANTS_LAST_INDEXED = new MetadataField ("folderDataDescendantsLastIndexed", Date.class, true, true);
	public static final MetadataField TECH_METADATA_LAST_INDEXED = new MetadataField ("techMetadataLastIndexed", Date.class, true, true);
	public static final MetadataField TECH_METADATA_ITEMS_LAST_INDEXED = new MetadataField ("techMetadataItemsLastIndexed", Date.class, true, true);
	public static final MetadataField TECH_METADATA_DESCENDANTS_LAST_INDEXED = new MetadataField ("techMetadataDescendantsLastIndexed", Date.class, true, true);
	/**
	 * Holds a Boolean rather than a Date, though it sits among the timestamp fields.
	 */
	public static final MetadataField TECH_METADATA_HAS_ERROR = new MetadataField ("techMetadataHasError", Boolean.class, true, true);
	public static final MetadataField DESCRIPTIVE_METADATA_LAST_INDEXED = new MetadataField ("descriptiveMetadataLastIndexed", Date.class, true, true);
	public static final MetadataField DESCRIPTIVE_METADATA_ITEMS_LAST_INDEXED = new MetadataField ("descriptiveMetadataItemsLastIndexed", Date.class, true, true);
	public static final MetadataField DESCRIPTIVE_METADATA_DESCENDANTS_LAST_INDEXED = new MetadataField ("descriptiveMetadataDescendantsLastIndexed", Date.class, true, true);

	public static final MetadataField CONTENT_TYPE = new MetadataField ("contentType");
	public static final MetadataField CONTENT_CATEGORY = new MetadataField ("contentCategory");
	public static final MetadataField LAST_VIEWED = new MetadataField ("lastViewed", Date.class, true, true);
	public static final MetadataField MOUNT_POINT_RELATIVE_PATH = new MetadataField ("mountPointRelativePath");
	public static final MetadataField VOLUME_RELATIVE_PATH = new MetadataField ("volumeRelativePath");
	public static final MetadataField FAST_HASH = new MetadataField ("fastHash");
	public static final MetadataField MD5 = new MetadataField ("md5");
	public static final MetadataField SELECTION_IDS = new MetadataField ("selectionIDs");
	/**
	 * The two-argument form only picks the value class. The stored, queryable and multi-valued
	 * flags all default to true.
	 */
	public static final MetadataField RATING = new MetadataField ("rating", Integer.class);
	public static final MetadataField TITLE = new MetadataField ("title");
	public static final MetadataField DESCRIPTION = new MetadataField ("description");
	public static final MetadataField SCENE = new MetadataField ("scene");
	public static final MetadataField SHOT = new MetadataField ("shot");
	public static final MetadataField TAKE = new MetadataField ("take");
	public static final MetadataField ANGLE = new MetadataField ("angle");
	public static final MetadataField CAMERA = new MetadataField ("camera");
	public static final MetadataField REEL = new MetadataField ("reel");
	/**
	 * These four spell out all five arguments, yet the result matches what the four-argument form
	 * would give.
	 */
	public static final MetadataField BOOLEAN_TAGS = new MetadataField ("booleanTags", String.class, true, true, true);
	public static final MetadataField MARKER_TITLES = new MetadataField ("markerTitles", String.class, true, true, true);
	public static final MetadataField MARKER_TYPES = new MetadataField ("markerTypes", String.class, true, true, true);	
	public static final MetadataField MARKER_DESCRIPTIONS = new MetadataField ("markerDescriptions", String.class, true, true, true);
	public static final MetadataField CONTAINER_FORMAT = new MetadataField ("containerFormat");
	public static final MetadataField DURATION = new MetadataField ("duration", Double.class, true, true);
	public static final MetadataField BIT_RATE = new MetadataField ("bitRate", Long.class, true, true);
	public static final MetadataField FILE_ENCODER = new MetadataField ("fileEncoder", String.class, true, true);
	public static final MetadataField DISPLAY_WIDTH = new MetadataField ("displayWidth", Integer.class, true, true);
	public static final MetadataField DISPLAY_HEIGHT = new MetadataField ("displayHeight", Integer.class, true, true);
	public static final MetadataField WIDTH = new MetadataField ("width", Integer.class, true, true);
	public static final MetadataField HEIGHT = new MetadataField ("height", Integer.class, true, true);
	public static final MetadataField DISPLAY_ASPECT_RATIO = new MetadataField ("displayAspectRatio");
	public static final MetadataField PIXEL_ASPECT_RATIO = new MetadataField ("pixelAspectRatio");
	public static final MetadataField PIXEL_FORMAT = new MetadataField ("pixelFormat");
	public static final MetadataField FRAME_RATE = new MetadataField ("frameRate");
	public static final MetadataField SCAN_TYPE = new MetadataField ("scanType");
	public static final MetadataField VIDEO_CODEC = new MetadataField ("videoCodec");
	public static final MetadataField AUDIO_CODEC = new MetadataField ("audioCodec");
	public static final MetadataField IMAGE_CODEC = new MetadataField ("imageCodec");
	public static final MetadataField AUDIO_BITS_PER_SAMPLE = new MetadataField ("audioBitsPerSample", Integer.class, true, true);
	public static final MetadataField AUDIO_SAMPLE_RATE = new MetadataField ("audioSampleRate", Integer.class, true, true);
	public static final MetadataField CONTAINER_START_TIME = new MetadataField ("containerStartTime", Double.class, true, true);
	/**
	 * Like RATING, built from a name and a class only.
	 */
	public static final MetadataField HAS_IN_OR_OUT_SET = new MetadataField ("hasInOrOutSet", Boolean.class);
	
	private final String name;
	private final boolean stored;
	private final boolean queryable;
	private final boolean multiValued;
	/**
	 * The class its values are expected to have, readable only inside the package through getType.
	 */
	private final Class<?> type;
	
	/**
	 * The only constructor that assigns fields; all the others delegate here.
	 */
	private MetadataField(String name, Class<?> type, boolean stored, boolean queryable, boolean multiValued) {
		this.name = name;
		this.type = type;
		this.stored = stored;
		this.queryable = queryable;
		this.multiValued = multiValued;
	}
	
	private MetadataField(String name, Class<?> type, boolean stored, boolean queryable) {
		// Passes true for multiValued, so every field built through this or a shorter constructor
		// is multi-valued.
		this(name, type, stored, queryable, true);
	}

	private MetadataField(String name, Class<?> type) {
		this(name, type, true, true);
	}
	
	private MetadataField(String name) {
		// Defaults the value class to String before the chain fills in the flags.
		this(name, String.class, true, true);
	}
	
	/**
	 * Maps a user-defined field to an index field. STRING, TEXT and RATING get the suffixes s, t
	 * and i, and any other type, including null, throws IllegalArgumentException. For example, a
	 * definition named mood with type TEXT gives a field named dyn_mood_dm_t that holds String
	 * values and is stored, queryable and single-valued.
	 */
	public static MetadataField fromDynamicField(FieldDefinition def) {
	
		String type = null;
		Class<?> valueType = null;
		// Dynamic fields are single-valued, unlike every constant above.
		boolean multiValued = false;
		boolean stored = true;
		boolean queryable = true;
		
		FieldType fieldType = def.getType();
		if (fieldType == FieldType.STRING) {
			valueType = String.class;
			type = "s";
		} else if (fieldType == FieldType.TEXT) {
			valueType = String.class;
			type = "t";
		} else if (fieldType == FieldType.RATING) {
			valueType = Integer.class;
			type = "i";
		} else {
			throw new IllegalArgumentException ("Unsupported field type " + fieldType);
		}
		
		// The definition's name is inserted unchanged, so a null name puts the text null into the
		// field name.
		String name = "dyn_" + def.getName() + "_dm_" + type;
		return new MetadataField(name, valueType, stored, queryable, multiValued);
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean isStored() {
		return this.stored;
	}
	
	public boolean isQueryable() {
		return this.queryable;
	}
	
	public boolean isMultiValued() {
		return this.multiValued;
	}
	
	Class<?> getType() {
		return type;
	}
}
