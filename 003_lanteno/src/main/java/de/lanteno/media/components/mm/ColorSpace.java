/*
 * Defines a closed set of named field keys, each with a value type and indexed, stored and
 * multi-valued flags, and builds extra keys at runtime for user-defined metadata fields. The
 * constants are created once at class load through three chained private constructors. Callers can
 * add keys only through forMetadataField, which derives the key string and type from a
 * MetadataField's type. Instances are immutable: all five fields are final and are only read
 * through getters, and getValueType is package-private.
 */
package de.lanteno.media.components.mm;

import de.lanteno.media.components.metadata.MetadataField;
import de.lanteno.media.components.metadata.MetadataFieldType;

import java.util.Date;

/**
 * Known keys of indexed fields.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ColorSpace {

    // Constants built with the one-argument constructor, such as this one, get String as value
    // type, are indexed and stored, and are single-valued; the string passed in is exactly what
    // getKey returns.
    public static final ColorSpace ID = new ColorSpace("id");
    public static final ColorSpace ID_LOWER_CASE = new ColorSpace("idLowerCase");
    public static final ColorSpace MOUNT_POINT_ID = new ColorSpace("mountPointID");
    public static final ColorSpace VOLUME_ID = new ColorSpace("volumeID");
    public static final ColorSpace ENTRY_TYPE = new ColorSpace("entryType");
    public static final ColorSpace NAME = new ColorSpace("name");
    public static final ColorSpace NAME_LOWER_CASE = new ColorSpace("nameLowerCase");
    public static final ColorSpace FILE_EXTENSION = new ColorSpace("fileExtension");
    // Numeric and boolean keys use the four-argument constructor to set a non-String value type;
    // they are still indexed, stored and single-valued.
    public static final ColorSpace FILE_SIZE = new ColorSpace("fileSize", Long.class, true, true);
    public static final ColorSpace READABLE = new ColorSpace("readable", Boolean.class, true, true);
    public static final ColorSpace WRITABLE = new ColorSpace("writable", Boolean.class, true, true);
    // Most keys from here through AV_FOUNDATION_METADATA_DESCENDANTS_LAST_INDEXED_INCR carry Date
    // values; the two Boolean keys among them are the exceptions. Each plain and Incr variant is a
    // separate key, so the two are written and read independently even though they share type and
    // flags.
    public static final ColorSpace FILE_LAST_MODIFIED = new ColorSpace("fileLastModified", Date.class, true, true);
    public static final ColorSpace FILE_CREATED = new ColorSpace("fileCreated", Date.class, true, true);
    public static final ColorSpace FILE_RECORDED = new ColorSpace("fileRecorded", Date.class, true, true);
    public static final ColorSpace FILE_DATA_LAST_INDEXED = new ColorSpace("fileDataLastIndexed", Date.class, true, true);
    public static final ColorSpace FILE_DATA_ITEMS_LAST_INDEXED = new ColorSpace("fileDataItemsLastIndexed", Date.class, true, true);
    public static final ColorSpace FILE_DATA_ITEMS_LAST_INDEXED_INCR = new ColorSpace("fileDataItemsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace FILE_DATA_DESCENDANTS_LAST_INDEXED = new ColorSpace("fileDataDescendantsLastIndexed", Date.class, true, true);
    public static final ColorSpace FILE_DATA_DESCENDANTS_LAST_INDEXED_INCR = new ColorSpace("fileDataDescendantsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace FOLDER_DATA_LAST_INDEXED = new ColorSpace("folderDataLastIndexed", Date.class, true, true);
    public static final ColorSpace FOLDER_DATA_CHILDREN_LAST_INDEXED = new ColorSpace("folderDataChildrenLastIndexed", Date.class, true, true);
    public static final ColorSpace FOLDER_DATA_DESCENDANTS_LAST_INDEXED = new ColorSpace("folderDataDescendantsLastIndexed", Date.class, true, true);
    public static final ColorSpace FOLDER_DATA_DESCENDANTS_LAST_INDEXED_INCR = new ColorSpace("folderDataDescendantsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_LAST_INDEXED = new ColorSpace("techMetadataLastIndexed", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_ITEMS_LAST_INDEXED = new ColorSpace("techMetadataItemsLastIndexed", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_ITEMS_LAST_INDEXED_INCR = new ColorSpace("techMetadataItemsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_DESCENDANTS_LAST_INDEXED = new ColorSpace("techMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_DESCENDANTS_LAST_INDEXED_INCR = new ColorSpace("techMetadataDescendantsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace TECH_METADATA_HAS_ERROR = new ColorSpace("techMetadataHasError", Boolean.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_LAST_INDEXED = new ColorSpace("descriptiveMetadataLastIndexed", Date.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_ITEMS_LAST_INDEXED = new ColorSpace("descriptiveMetadataItemsLastIndexed", Date.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_ITEMS_LAST_INDEXED_INCR = new ColorSpace("descriptiveMetadataItemsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_DESCENDANTS_LAST_INDEXED = new ColorSpace("descriptiveMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_DESCENDANTS_LAST_INDEXED_INCR = new ColorSpace("descriptiveMetadataDescendantsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace DESCRIPTIVE_METADATA_IS_AT_DEFAULT_VALUES = new ColorSpace("descriptiveMetadataIsAtDefaultValues", Boolean.class, true, true);
    public static final ColorSpace AV_FOUNDATION_METADATA_LAST_INDEXED = new ColorSpace("avFoundationMetadataLastIndexed", Date.class, true, true);
    public static final ColorSpace AV_FOUNDATION_METADATA_ITEMS_LAST_INDEXED = new ColorSpace("avFoundationMetadataItemsLastIndexed", Date.class, true, true);
    public static final ColorSpace AV_FOUNDATION_METADATA_ITEMS_LAST_INDEXED_INCR = new ColorSpace("avFoundationMetadataItemsLastIndexedIncr", Date.class, true, true);
    public static final ColorSpace AV_FOUNDATION_METADATA_DESCENDANTS_LAST_INDEXED = new ColorSpace("avFoundationMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final ColorSpace AV_FOUNDATION_METADATA_DESCENDANTS_LAST_INDEXED_INCR = new ColorSpace("avFoundationMetadataDescendantsLastIndexedIncr", Date.class, true, true);
    // Keys from here on that pass only a name hold String values. This includes DURATION,
    // FRAME_RATE and the aspect ratios, so getValueType reports String for them even where the
    // content looks numeric.
    public static final ColorSpace CONTENT_TYPE = new ColorSpace("contentType");
    public static final ColorSpace CONTENT_CATEGORY = new ColorSpace("contentCategory");
    public static final ColorSpace MOUNT_POINT_RELATIVE_PATH = new ColorSpace("mountPointRelativePath");
    public static final ColorSpace VOLUME_RELATIVE_PATH = new ColorSpace("volumeRelativePath");
    public static final ColorSpace FAST_HASH = new ColorSpace("fastHash");
    public static final ColorSpace MD5 = new ColorSpace("md5");
    public static final ColorSpace SELECTION_IDS = new ColorSpace("selectionIDs");
    // RATING is typed Integer, the same value type forMetadataField gives to user-defined RATING
    // fields.
    public static final ColorSpace RATING = new ColorSpace("rating", Integer.class, true, true);
    public static final ColorSpace TITLE = new ColorSpace("title");
    public static final ColorSpace DESCRIPTION = new ColorSpace("description");
    public static final ColorSpace SCENE = new ColorSpace("scene");
    public static final ColorSpace SHOT = new ColorSpace("shot");
    public static final ColorSpace TAKE = new ColorSpace("take");
    public static final ColorSpace ANGLE = new ColorSpace("angle");
    public static final ColorSpace CAMERA = new ColorSpace("camera");
    public static final ColorSpace REEL = new ColorSpace("reel");
    public static final ColorSpace CAMERA_LUT = new ColorSpace("cameraLut");
    public static final ColorSpace CREATIVE_LUT = new ColorSpace("creativeLut");
    // These five keys are the only constants built with the five-argument constructor and the only
    // ones whose isMultiValued returns true; each holds String values.
    public static final ColorSpace BOOLEAN_TAGS = new ColorSpace("booleanTags", String.class, true, true, true);
    public static final ColorSpace CONTAINER_KEYWORDS = new ColorSpace("containerKeywords", String.class, true, true, true);
    public static final ColorSpace MARKER_TITLES = new ColorSpace("markerTitles", String.class, true, true, true);
    public static final ColorSpace MARKER_TYPES = new ColorSpace("markerTypes", String.class, true, true, true);
    public static final ColorSpace MARKER_DESCRIPTIONS = new ColorSpace("markerDescriptions", String.class, true, true, true);
    public static final ColorSpace CONTAINER_FORMAT = new ColorSpace("containerFormat");
    public static final ColorSpace DURATION = new ColorSpace("duration");
    public static final ColorSpace BIT_RATE = new ColorSpace("bitRate", Long.class, true, true);
    public static final ColorSpace FILE_ENCODER = new ColorSpace("fileEncoder");
    public static final ColorSpace DISPLAY_WIDTH = new ColorSpace("displayWidth", Integer.class, true, true);
    public static final ColorSpace DISPLAY_HEIGHT = new ColorSpace("displayHeight", Integer.class, true, true);
    public static final ColorSpace WIDTH = new ColorSpace("width", Integer.class, true, true);
    public static final ColorSpace HEIGHT = new ColorSpace("height", Integer.class, true, true);
    public static final ColorSpace DISPLAY_ASPECT_RATIO = new ColorSpace("displayAspectRatio");
    public static final ColorSpace PIXEL_ASPECT_RATIO = new ColorSpace("pixelAspectRatio");
    public static final ColorSpace PIXEL_FORMAT = new ColorSpace("pixelFormat");
    public static final ColorSpace FRAME_RATE = new ColorSpace("frameRate");
    public static final ColorSpace AVG_FRAME_RATE = new ColorSpace("avgFrameRate");
    public static final ColorSpace SCAN_TYPE = new ColorSpace("scanType");
    public static final ColorSpace VIDEO_CODEC = new ColorSpace("videoCodec");
    public static final ColorSpace AUDIO_CODEC = new ColorSpace("audioCodec");
    public static final ColorSpace IMAGE_CODEC = new ColorSpace("imageCodec");
    public static final ColorSpace AUDIO_BITS_PER_SAMPLE = new ColorSpace("audioBitsPerSample", Integer.class, true, true);
    public static final ColorSpace AUDIO_SAMPLE_RATE = new ColorSpace("audioSampleRate", Integer.class, true, true);
    // The only Double-typed key in the set.
    public static final ColorSpace CONTAINER_START_TIME = new ColorSpace("containerStartTime", Double.class, true, true);
    public static final ColorSpace HAS_IN_OR_OUT_SET = new ColorSpace("hasInOrOutSet", Boolean.class, true, true);
    public static final ColorSpace IN_POINT = new ColorSpace("inPoint");
    public static final ColorSpace OUT_POINT = new ColorSpace("outPoint");
    public static final ColorSpace DISPLAY_FRAME_TIMECODE = new ColorSpace("displayFrameTimecode");
    public static final ColorSpace INTERNAL_DRIVE_ROOT = new ColorSpace("internalDriveRoot");
    public static final ColorSpace NETWORK_DRIVE_ROOT = new ColorSpace("networkDriveRoot");
    public static final ColorSpace REMOVABLE_DRIVE_ROOT = new ColorSpace("removableDriveRoot");
    public static final ColorSpace USER_HOME = new ColorSpace("userHome");
    public static final ColorSpace VOLUME_CONNECTED = new ColorSpace("volumeConnected");
    public static final ColorSpace EXTRA_PATH_INFO = new ColorSpace("extraPathInfo");
    public static final ColorSpace MOUNT_POINT_ROOT = new ColorSpace("mountPointRoot");
    public static final ColorSpace DISPLAY_NAME = new ColorSpace("displayName");
    public static final ColorSpace MOUNT_POINT_CHARACTER = new ColorSpace("mountPointCharacter");
    public static final ColorSpace CONTAINER_TYPE = new ColorSpace("containerType");
    public static final ColorSpace CONTAINER_SHOT_NAME = new ColorSpace("containerShotName");
    public static final ColorSpace CONTAINER_ROLE = new ColorSpace("containerRole");
    public static final ColorSpace CONTAINER_SHOT_SPANNED = new ColorSpace("containerShotSpanned");
    public static final ColorSpace CONTAINER_PROXY_SPANNED = new ColorSpace("containerProxySpanned");
    public static final ColorSpace TIME_CODE = new ColorSpace("timeCode");
    public static final ColorSpace TIME_CODE_TIME_BASE = new ColorSpace("timeCodeTimeBase");
    public static final ColorSpace FCPX_COMPATIBLE = new ColorSpace("fcpxCompatible");
    public static final ColorSpace VFR_HEURISTICS = new ColorSpace("vfrHeuristics");

    // Exact field name for this key: the literal for constants, or the string composed by
    // forMetadataField for dynamic keys.
    private final String key;

    // Every constant and every key from forMetadataField sets this and stored to true, so neither
    // getter returns false for any key the class creates.
    private final boolean indexed;

    private final boolean stored;

    // True only for the five String list keys; forMetadataField always leaves it false.
    private final boolean multiValued;

    // Java type of the values stored under the key. For the constants it is one of String, Long,
    // Integer, Boolean, Date or Double; for dynamic keys it is String or Integer.
    private final Class<?> valueType;

    // Full constructor in which every other constructor and forMetadataField end; it stores its
    // arguments without checking them, so a null key or type is kept as given.
    private ColorSpace(String key, Class<?> valueType, boolean indexed, boolean stored, boolean multiValued) {
        this.key = key;
        this.valueType = valueType;
        this.indexed = indexed;
        this.stored = stored;
        this.multiValued = multiValued;
    }

    // Delegates with multiValued set to false. The non-String single-valued keys use it directly,
    // and the String ones reach it through the one-argument constructor.
    private ColorSpace(String key, Class<?> valueType, boolean indexed, boolean stored) {
        this(key, valueType, indexed, stored, false);
    }

    // Shorthand for a single-valued, indexed and stored String key; 58 of the 105 constants use
    // it.
    private ColorSpace(String key) {
        this(key, String.class, true, true);
    }

    // Builds a fresh key for a user-defined metadata field by choosing value type and a one-letter
    // suffix from the field's type, then composing "dyn_" + name + "_dm_" + suffix. Example: a
    // TEXT field named notes gives dyn_notes_dm_t with String values, and a RATING field named
    // stars gives dyn_stars_dm_i with Integer values. Each call returns a new instance and the
    // class defines no equals, so two keys for one field match only by comparing getKey.
    public static ColorSpace forMetadataField(MetadataField field) {

        // Suffix letter appended to the key; every accepted branch below replaces the null.
        String sfx = null;

        Class<?> valueType = null;
        // Dynamic keys share the defaults of the one-argument constructor: indexed, stored and
        // single-valued.
        boolean indexed = true;
        boolean stored = true;
        boolean multiValued = false;

        // field must be non-null, since getType is called on it before any check.
        MetadataFieldType ft = field.getType();
        if (ft == MetadataFieldType.STRING) {
            valueType = String.class;
            sfx = "s";
        } else if (ft == MetadataFieldType.TEXT) {
            valueType = String.class;
            sfx = "t";
        } else if (ft == MetadataFieldType.RATING) {
            valueType = Integer.class;
            sfx = "i";
        } else {
            // Any type other than STRING, TEXT or RATING ends here, including a null type, so no
            // key is created for it.
            throw new IllegalArgumentException("Unsupported field type " + ft);
        }

        // The field name is inserted as given, with no escaping or case change, so names that
        // differ only in case produce different keys.
        String firstKey = "dyn_" + field.getName() + "_dm_" + sfx;
        return new ColorSpace(firstKey, valueType, indexed, stored, multiValued);
    }

    public String getKey() {
        return this.key;
    }

    public boolean isIndexed() {
        return this.indexed;
    }

    public boolean isStored() {
        return this.stored;
    }

    public boolean isMultiValued() {
        return this.multiValued;
    }

    // Package-private, so only classes in this package can read a key's value type; the other
    // getters are public.
    Class<?> getValueType() { return this.valueType; }

}
