/*
 * Adapts one FileCatalyst listing item into FileAttributes2 metadata, fixing modified time, size,
 * content type and the directory and file flags at construction. Only those values are available;
 * creation time, generic attribute lookup, start and stop throw UnsupportedOperationException.
 * FcMetadataProvider builds one of these per request from the parent folder's listing.
 */
package de.lanteno.media.components.resource.fc;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;

import java.util.Date;
import java.util.List;

import unlimited.fc.client.api.FileListDataItem;

public class FcMetadata implements FileAttributes2 {

    /**
     * Set only in the constructor, so the object reflects the listing item as it was when the
     * object was built.
     */
    private Attribute2<Date> modifiedTime;
    private Attribute2<Long> size;
    protected Attribute2<ContentType2> type;
    private boolean directory;
    private boolean file;

    public FcMetadata(final FileListDataItem dataItem) {
        // Names and types each attribute here and passes this object to AttributeFactory. The
        // values come straight from the data item without conversion.
        this.modifiedTime = AttributeFactory.create("lastModifiedTime", dataItem.getModifiedDate(), true, Date.class, this);
        this.size = AttributeFactory.create("size", dataItem.getSize(), true, Long.class, this);
        // A file name with no known content type falls back to ContentType2.UNKNOWN, so type is
        // never built from null.
        ContentType2 contentType = ContentType2.fromFileName(dataItem.getName());
        if(contentType == null) {
            contentType = ContentType2.UNKNOWN;
        }
        this.type = AttributeFactory.create("type", contentType, true, ContentType2.class, this);
        // Copies the two flags separately, so isDirectory and isRegularFile each report whatever
        // the item says, independently of each other.
        this.directory = dataItem.isDirectory();
        this.file = dataItem.isFile();
    }

    @Override
    public Attribute2<Date> getLastModifiedTime() {
        return modifiedTime;
    }

    @Override
    public Attribute2<Date> getCreationTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute2<Long> getSize() {
        return size;
    }

    @Override
    public Attribute2<ContentType2> getType() {
        return type;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isRegularFile() {
        return file;
    }

    @Override
    public <T> Attribute2<T> getAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getValue(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Attribute2> getAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }
}
