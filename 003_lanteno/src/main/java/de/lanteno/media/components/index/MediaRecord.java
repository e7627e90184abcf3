/*
 * Base record for one indexed file-system entry: its kind, name, mount-point and volume locations,
 * access flags, three timestamps and a map of dynamic fields. Every field is final and is set once
 * by the package-private constructor, which keeps the given Date objects and map as they are.
 * getPath builds the entry's path from the volume-relative path and the name. getFieldValue reads
 * a dynamic field under a key derived from the MetadataField and converts rating values.
 * MediaRecordMapper builds these records from index maps and writes them back through the getters.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.mm.ColorSpace;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.content.Path2;
import de.lanteno.media.components.metadata.MetadataField;
import de.lanteno.media.components.metadata.MetadataFieldType;
import de.lanteno.media.components.metadata.Rating;

/**
 * Representation of an identifiable resource in the index.<br><br>
 */
public abstract class MediaRecord {

    protected static Logger log = LoggerFactory.getLogger(MediaRecord.class.getName());

    private final EntryType kind;

    private final String name;
    private final String mountPointId;
    private final String mountPointRelativePath;

    private final String volumeId;
    private final String volumeRelativePath;

    private final boolean readable;
    private final boolean writable;

    private final Date fileLastModified;
    private final Date fileCreated;
    private final Date fileDataLastIndexed;
    /**
     * Held by reference and may be null; getFieldValue treats null as a record without dynamic
     * fields.
     */
    private final Map<String, Object> dynamicFields;

    /**
     * No argument is checked, so null names, paths or dates are stored as given and only fail
     * later where a caller dereferences them.
     */
    MediaRecord(EntryType kind, String name, String mountPointId, String mountPointRelativePath, String volumeId,
                String volumeRelativePath, boolean readable, boolean writable, Date fileLastModified,
                Date fileCreated, Date fileDataLastIndexed, Map<String, Object> dynamicFields) {

        this.kind = kind;
        this.name = name;
        this.mountPointId = mountPointId;
        this.mountPointRelativePath = mountPointRelativePath;
        this.volumeId = volumeId;
        this.volumeRelativePath = volumeRelativePath;
        this.readable = readable;
        this.writable = writable;
        this.fileLastModified = fileLastModified;
        this.fileCreated = fileCreated;
        this.fileDataLastIndexed = fileDataLastIndexed;
        this.dynamicFields = dynamicFields;
    }

    /**
     * Returns a Guava Function that maps each record to getPath(), for Guava collection helpers
     * that take a Function.
     */
    public static Function<MediaRecord, Path2> pathFunction() {
        return new Function<MediaRecord, Path2>() {
            @Override
            public Path2 apply(MediaRecord record) {
                return record.getPath();
            }
        };
    }

    public EntryType getKind() {
        return kind;
    }

    public String getMountPointId() {
        return mountPointId;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or empty volume-relative path gives Path2.ROOT and ignores the name. Otherwise
     * Path2.of joins the two; for example, "clips/" and "a.mov" are passed to Path2.of as parent
     * path and name.
     */
    public Path2 getPath() {
        String relPath = getVolumeRelativePath();
        return Strings.isNullOrEmpty(relPath) ? Path2.ROOT : Path2.of(relPath, getName());
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public Date getFileLastModified() {
        return fileLastModified;
    }

    public Date getFileCreated() {
        return fileCreated;
    }

    public Date getFileDataLastIndexed() {
        return fileDataLastIndexed;
    }

    public String getMountPointRelativePath() {
        return mountPointRelativePath;
    }

    public String getVolumeRelativePath() {
        return volumeRelativePath;
    }

    public String getVolumeId() {
        return volumeId;
    }

    /**
     * Returns null when the record has no dynamic fields. The lookup key comes from
     * ColorSpace.forMetadataField.
     */
    public Object getFieldValue(MetadataField field) {
        if (dynamicFields == null) {
            return null;
        }
        ColorSpace c = ColorSpace.forMetadataField(field);
        // A field of type RATING must hold an Integer here, so a rating key with no stored value
        // (null) also fails the check with IllegalArgumentException instead of returning null.
        return convertFieldValue(field.getType(), dynamicFields.get(c.getKey()));
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it are seen by this record and
     * by MediaRecordMapper.toMap.
     */
    public Map<String, Object> getDynamicFields() {
        return dynamicFields;
    }

    /**
     * Only RATING values are converted, through Rating.fromValue; every other type is returned
     * unchanged, null included.
     */
    private Object convertFieldValue(MetadataFieldType dataType, Object value) {
        if (dataType == MetadataFieldType.RATING) {
            Preconditions.checkArgument(value instanceof Integer, "Expected integer value for rating field: %s", value);
            return Rating.fromValue(((Integer) value));
        } else {
            return value;
        }
    }

    @Override
    public String toString() {
        // Short form with only the volume id and the derived path; describe lists every field.
        return "IndexEntry[" + getVolumeId() + ":" + getPath() + "]";
    }

    public String describe() {
        return "IndexEntry{" +
                "type=" + kind +
                ", name='" + name + '\'' +
                ", mountPointID='" + mountPointId + '\'' +
                ", mountPointRelativePath='" + mountPointRelativePath + '\'' +
                ", volumeID='" + volumeId + '\'' +
                ", volumeRelativePath='" + volumeRelativePath + '\'' +
                ", readable=" + readable +
                ", writable=" + writable +
                ", fileLastModified=" + fileLastModified +
                ", fileCreated=" + fileCreated +
                ", fileDataLastIndexed=" + fileDataLastIndexed +
                ", dynamicFields=" + dynamicFields +
                '}';
    }
}
