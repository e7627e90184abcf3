/*
 * Abstract base of index records. It holds the file identity (name, mount point and volume ids
 * with their relative paths), access flags, file times and a map of dynamic metadata keyed by
 * field name. getLocation rebuilds the entry's path from the volume relative path and the name.
 * getFieldValue reads a dynamic field through MetadataField and turns rating numbers into Rating
 * values.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.metadata.FieldSpec;
import de.lanteno.media.components.metadata.FieldType;
import de.lanteno.media.components.metadata.Rating;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IndexEntry {

    /**
     * Static and protected, so every subclass shares this one logger named after IndexEntry.
     */
    protected static Logger log = LoggerFactory.getLogger(IndexEntry.class.getName());

    private final EntryType type; // Item type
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
     * May be null, in which case getFieldValue returns null for every field.
     */
    private final Map<String, Object> dynamicFields;

    IndexEntry(EntryType type, String name, String mountPointId, String mountPointRelativePath, String volumeId, String volumeRelativePath, boolean readable, boolean writable,
               Date fileLastModified, Date fileCreated, Date fileDataLastIndexed, Map<String, Object> dynamicFields)
    {
        this.type = type;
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
     * Returns a new EntryLocationFunction on each call; the function holds no state.
     */
    public static Function<IndexEntry, FsPath> locationFunction() {
        return new EntryLocationFunction();
    }

    public EntryType getType() {
        return type;
    }

    public String getMountPointId() {
        return mountPointId;
    }

    public String getName() {
        return name;
    }

    /**
     * The volume relative path holds the parent path. For a parent "a/b" and name "c" the result
     * is FsPath.of("a/b", "c"), while a null or empty parent gives FsPath.ROOT whatever the name
     * is.
     */
    public FsPath getLocation() {
        String parentPath = getVolumeRelativePath();
        return Strings.isNullOrEmpty(parentPath) ? FsPath.ROOT : FsPath.of(parentPath, getName());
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
     * Maps the FieldSpec to its MetadataField to find the key in the dynamic map, then normalizes
     * the value by the spec's type; a missing key yields null for non-rating types.
     */
    public Object getFieldValue(FieldSpec n) {
        if (dynamicFields == null) {
            return null;
        }
        MetadataField field = MetadataField.fromDynamicField(n);
        return normalizeValue(n.getType(), dynamicFields.get(field.getFieldName()));
    }

    public Map<String, Object> getDynamicFields() {
        return dynamicFields;
    }

    private Object normalizeValue(FieldType type, Object value) {
        if (type == FieldType.RATING) {
            // A missing rating value is null, which also fails this check, so rating fields must
            // be present as an Integer or an IllegalArgumentException is thrown.
            Preconditions.checkArgument(value instanceof Integer, "Expected integer value for rating field: %s", value);
            return Rating.fromValue(((Integer) value).intValue());
        }
        return value;
    }

    @Override
    public String toString() {
        // Short form for logs with only the volume id and location; describe lists every field.
        return "IndexEntry[" + getVolumeId() + ":" + getLocation() + "]";
    }

    public String describe() {
        // FolderIndexEntry.describe cuts off the last character and expects it to be this closing
        // brace, so the string must keep ending with '}'.
        return "IndexEntry{" +
                "type=" + type +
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
