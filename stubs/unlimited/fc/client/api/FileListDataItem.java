/*
 * Stand-in for unlimited.fc.client.api.FileListDataItem (FileCatalyst's client API, which no package registry
 * serves; the FileCatalyst server it talks to is not here): one entry of a directory listing.
 */
package unlimited.fc.client.api;

import java.util.Date;

public class FileListDataItem {

    private final String name;
    private final boolean directory;
    private final long size;
    private final Date modifiedDate;

    public FileListDataItem(String name, boolean directory, long size, Date modifiedDate) {
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.modifiedDate = modifiedDate;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    public long getSize() {
        return size;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
