/*
 * Defines the named index fields, each with a value type and filterable, sortable and multi-valued
 * flags, plus a factory for fields defined at run time from a FieldSpec. The predefined constants
 * are built through a chain of private constructors that fills in missing settings. As a result
 * every constant is filterable, sortable and multi-valued. Dynamic fields get an encoded name and
 * are single-valued. Outside this class, new instances can come only from fromDynamicField.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.metadata.FieldSpec;
import de.lanteno.media.components.metadata.FieldType;

import java.util.Date;

public class MetadataField {

    /**
     * Each name string matches its constant's identifier except ID, whose name is the lower-case
     * id.
     */
    public static final MetadataField ID = new MetadataField("id");
    public static final MetadataField idLowerCase = new MetadataField("idLowerCase");
    public static final MetadataField mountPointID = new MetadataField("mountPointID");
    public static final MetadataField volumeID = new MetadataField("volumeID");
    public static final MetadataField entryType = new MetadataField("entryType");
    public static final MetadataField name = new MetadataField("name");
    public static final MetadataField nameLowerCase = new MetadataField("nameLowerCase");
    public static final MetadataField fileExtension = new MetadataField("fileExtension");
    /**
     * Size, permission flags and timestamps state their value types explicitly; the four-argument
     * form still makes them multi-valued.
     */
    public static final MetadataField fileSize = new MetadataField("fileSize", Long.class, true, true);
    public static final MetadataField readable = new MetadataField("readable", Boolean.class, true, true);
    public static final MetadataField writable = new MetadataField("writable", Boolean.class, true, true);
    public static final MetadataField fileLastModified = new MetadataField("fileLastModified", Date.class, true, true);
    public static final MetadataField fileCreated = new MetadataField("fileCreated", Date.class, true, true);
    /**
     * Each metadata category below has Date fields for its own last indexing, that of its items
     * (children for folders) and that of its descendants; several categories add one Boolean
     * status field.
     */
    public static final MetadataField fileDataLastIndexed = new MetadataField("fileDataLastIndexed", Date.class, true, true);
    public static final MetadataField fileDataItemsLastIndexed = new MetadataField("fileDataItemsLastIndexed", Date.class, true, true);
    public static final MetadataField fileDataDescendantsLastIndexed = new MetadataField("fileDataDescendantsLastIndexed", Date.class, true, true);
    public static final MetadataField folderDataLastIndexed = new MetadataField("folderDataLastIndexed", Date.class, true, true);
    public static final MetadataField folderDataChildrenLastIndexed = new MetadataField("folderDataChildrenLastIndexed", Date.class, true, true);
    public static final MetadataField folderDataDescendantsLastIndexed = new MetadataField("folderDataDescendantsLastIndexed", Date.class, true, true);
    public static final MetadataField techMetadataLastIndexed = new MetadataField("techMetadataLastIndexed", Date.class, true, true);
    public static final MetadataField techMetadataItemsLastIndexed = new MetadataField("techMetadataItemsLastIndexed", Date.class, true, true);
    public static final MetadataField techMetadataDescendantsLastIndexed = new MetadataField("techMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final MetadataField techMetadataHasError = new MetadataField("techMetadataHasError", Boolean.class, true, true);
    public static final MetadataField descriptiveMetadataLastIndexed = new MetadataField("descriptiveMetadataLastIndexed", Date.class, true, true);
    public static final MetadataField descriptiveMetadataItemsLastIndexed = new MetadataField("descriptiveMetadataItemsLastIndexed", Date.class, true, true);
    public static final MetadataField descriptiveMetadataDescendantsLastIndexed = new MetadataField("descriptiveMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final MetadataField descriptiveMetadataIsAtDefaultValues = new MetadataField("descriptiveMetadataIsAtDefaultValues", Boolean.class, true, true);
    public static final MetadataField avFoundationMetadataLastIndexed = new MetadataField("avFoundationMetadataLastIndexed", Date.class, true, true);
    public static final MetadataField avFoundationMetadataItemsLastIndexed = new MetadataField("avFoundationMetadataItemsLastIndexed", Date.class, true, true);
    public static final MetadataField avFoundationMetadataDescendantsLastIndexed = new MetadataField("avFoundationMetadataDescendantsLastIndexed", Date.class, true, true);
    public static final MetadataField avFoundationMetadata = new MetadataField("avFoundationMetadata", Boolean.class, true, true);
    /**
     * Fields built from the name alone default to String values.
     */
    public static final MetadataField contentType = new MetadataField("contentType");
    public static final MetadataField contentCategory = new MetadataField("contentCategory");
    public static final MetadataField mountPointRelativePath = new MetadataField("mountPointRelativePath");
    public static final MetadataField volumeRelativePath = new MetadataField("volumeRelativePath");
    public static final MetadataField fastHash = new MetadataField("fastHash");
    public static final MetadataField md5 = new MetadataField("md5");

    /**
     * From selectionIDs through creativeLut every field is String-valued except rating, which is
     * Integer.
     */
    public static final MetadataField selectionIDs = new MetadataField("selectionIDs");
    public static final MetadataField rating = new MetadataField("rating", Integer.class);
    public static final MetadataField title = new MetadataField("title");
    public static final MetadataField description = new MetadataField("description");
    public static final MetadataField scene = new MetadataField("scene");
    public static final MetadataField shot = new MetadataField("shot");
    public static final MetadataField take = new MetadataField("take");
    public static final MetadataField angle = new MetadataField("angle");
    public static final MetadataField camera = new MetadataField("camera");
    public static final MetadataField reel = new MetadataField("reel");
    public static final MetadataField cameraLut = new MetadataField("cameraLut");
    public static final MetadataField creativeLut = new MetadataField("creativeLut");
    /**
     * These four use the five-argument constructor but pass exactly the values that the shorter
     * forms would default to.
     */
    public static final MetadataField booleanTags = new MetadataField("booleanTags", String.class, true, true, true);
    public static final MetadataField markerTitles = new MetadataField("markerTitles", String.class, true, true, true);
    public static final MetadataField markerTypes = new MetadataField("markerTypes", String.class, true, true, true);
    public static final MetadataField markerDescriptions = new MetadataField("markerDescriptions", String.class, true, true, true);

    /**
     * Here bitRate, the dimensions, the audio sample fields and containerStartTime carry numeric
     * types; fileEncoder, duration, ratios, frame rates, codecs and scan type are String.
     */
    public static final MetadataField containerFormat = new MetadataField("containerFormat");
    public static final MetadataField duration = new MetadataField("duration");
    public static final MetadataField bitRate = new MetadataField("bitRate", Long.class, true, true);
    public static final MetadataField fileEncoder = new MetadataField("fileEncoder", String.class, true, true);
    public static final MetadataField displayWidth = new MetadataField("displayWidth", Integer.class, true, true);
    public static final MetadataField displayHeight = new MetadataField("displayHeight", Integer.class, true, true);
    public static final MetadataField width = new MetadataField("width", Integer.class, true, true);
    public static final MetadataField height = new MetadataField("height", Integer.class, true, true);
    public static final MetadataField displayAspectRatio = new MetadataField("displayAspectRatio");
    public static final MetadataField pixelAspectRatio = new MetadataField("pixelAspectRatio");
    public static final MetadataField pixelFormat = new MetadataField("pixelFormat");
    public static final MetadataField frameRate = new MetadataField("frameRate");
    public static final MetadataField avgFrameRate = new MetadataField("avgFrameRate");
    public static final MetadataField scanType = new MetadataField("scanType");
    public static final MetadataField videoCodec = new MetadataField("videoCodec");
    public static final MetadataField audioCodec = new MetadataField("audioCodec");
    public static final MetadataField imageCodec = new MetadataField("imageCodec");
    public static final MetadataField audioBitsPerSample = new MetadataField("audioBitsPerSample", Integer.class, true, true);
    public static final MetadataField audioSampleRate = new MetadataField("audioSampleRate", Integer.class, true, true);
    public static final MetadataField containerStartTime = new MetadataField("containerStartTime", Double.class, true, true);
    /**
     * hasInOrOutSet gets Boolean through the two-argument constructor, while inPoint, outPoint and
     * displayFrameTimecode stay String.
     */
    public static final MetadataField hasInOrOutSet = new MetadataField("hasInOrOutSet", Boolean.class);
    public static final MetadataField inPoint = new MetadataField("inPoint");
    public static final MetadataField outPoint = new MetadataField("outPoint");
    public static final MetadataField displayFrameTimecode = new MetadataField("displayFrameTimecode");

    /**
     * The volume and drive fields through mountPointCharacter are all String-valued.
     */
    public static final MetadataField internalDriveRoot = new MetadataField("internalDriveRoot");
    public static final MetadataField networkDriveRoot = new MetadataField("networkDriveRoot");
    public static final MetadataField removableDriveRoot = new MetadataField("removableDriveRoot");
    public static final MetadataField userHome = new MetadataField("userHome");
    public static final MetadataField volumeConnected = new MetadataField("volumeConnected");
    public static final MetadataField volumeReadOnly = new MetadataField("volumeReadOnly");
    public static final MetadataField extraPathInfo = new MetadataField("extraPathInfo");

    public static final MetadataField mountPointRoot = new MetadataField("mountPointRoot");
    public static final MetadataField displayName = new MetadataField("displayName");
    public static final MetadataField mountPointCharacter = new MetadataField("mountPointCharacter");

    /**
     * The container, timecode and remaining fields are String-valued as well.
     */
    public static final MetadataField containerType = new MetadataField("containerType");
    public static final MetadataField containerShotName = new MetadataField("containerShotName");
    public static final MetadataField containerRole = new MetadataField("containerRole");
    public static final MetadataField containerShotSpanned = new MetadataField("containerShotSpanned");
    public static final MetadataField containerProxySpanned = new MetadataField("containerProxySpanned");

    public static final MetadataField timeCode = new MetadataField("timeCode");
    public static final MetadataField timeCodeTimeBase = new MetadataField("timeCodeTimeBase");

    public static final MetadataField fcpxCompatible = new MetadataField("fcpxCompatible");

    /**
     * Predefined and dynamic names cannot clash, because only dynamic names start with dyn_.
     */
    private final String fieldName;
    private final boolean filterable;
    private final boolean sortable;
    /**
     * True for every predefined constant; false only for fields built by fromDynamicField.
     */
    private final boolean multiValued;

    /**
     * Java class of the field's values; String unless a constructor call sets another class.
     */
    private final Class<?> valueType;

    /**
     * The only constructor that stores values; the shorter ones below delegate to it, each filling
     * in one more default.
     */
    private MetadataField(String fieldName, Class<?> valueType, boolean filterable, boolean sortable, boolean multiValued) {
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.filterable = filterable;
        this.sortable = sortable;
        this.multiValued = multiValued;
    }

    /**
     * Defaults multiValued to true.
     */
    private MetadataField(String fieldName, Class<?> valueType, boolean filterable, boolean sortable) {
        this(fieldName, valueType, filterable, sortable, true);
    }

    /**
     * Defaults filterable and sortable to true.
     */
    private MetadataField(String fieldName, Class<?> valueType) {
        this(fieldName, valueType, true, true);
    }

    /**
     * Defaults the value type to String, giving a filterable, sortable, multi-valued String field.
     */
    private MetadataField(String fieldName) {
        this(fieldName, String.class, true, true);
    }

    /**
     * Builds a new single-valued field on each call; for example, a STRING spec named mood gives
     * dyn_mood_dm_s with String values, and a RATING spec named stars gives dyn_stars_dm_i with
     * Integer values.
     */
    public static MetadataField fromDynamicField(FieldSpec fieldSpec) {
        String fieldName;
        String postfix;
        boolean filterable = true;
        boolean sortable = true;
        boolean multiValued = false;

        final Class<?> valueType;

        final FieldType fieldType = fieldSpec.getType();
        // The suffix encodes the field type: s for STRING and t for TEXT, both String-valued, and
        // i for RATING, which is Integer-valued.
        if (fieldType == FieldType.STRING) {
            valueType = String.class;
            postfix = "s";
        } else if (fieldType == FieldType.TEXT) {
            valueType = String.class;
            postfix = "t";
        } else if (fieldType == FieldType.RATING) {
            valueType = Integer.class;
            postfix = "i";
        } else {
            // Any other FieldType is rejected, so no field is created for it.
            throw new IllegalArgumentException("Unsupported field type " + fieldType);
        }

        // The spec's name is inserted unchanged, so any characters it contains end up in the field
        // name.
        fieldName = "dyn_" + fieldSpec.getName() + "_dm_" + postfix;

        // Not cached: two calls with the same spec return distinct objects, and since equals is
        // not overridden they compare unequal.
        return new MetadataField(fieldName, valueType, filterable, sortable, multiValued);
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isFilterable() {
        return this.filterable;
    }

    public boolean isSortable() {
        return this.sortable;
    }

    public boolean isMultiValued() {
        return this.multiValued;
    }

    Class<?> getValueType() {
        return this.valueType;
    }
}
