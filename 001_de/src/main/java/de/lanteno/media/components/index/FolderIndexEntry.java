/*
 * Immutable index record for a folder or volume root. On top of IndexEntry it records when each
 * kind of data was last indexed for the folder, its children, its items and its descendants, plus
 * volume flags and mount point naming. The constructor forwards the common fields to IndexEntry
 * and rejects any type other than FOLDER. describe extends the base description by reopening its
 * closing brace.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;

public class FolderIndexEntry extends IndexEntry {

    // Folders
    private final Date fileDataForItemsLastIndexed;
    /**
     * Like every Date field here, this is stored as passed, with no null check and no copy, and
     * its getter returns that same instance, so changing the returned Date changes the entry.
     */
    private final Date fileDataForDescendantsLastIndexed;

    /**
     * Folder data is tracked at three levels (the folder itself, its children and its
     * descendants), while the other kinds have only items and descendants.
     */
    private final Date folderDataLastIndexed;
    private final Date folderDataForChildrenLastIndexed;
    private final Date folderDataForDescendantsLastIndexed;

    private final Date technicalMetadataForItemsLastIndexed;
    private final Date technicalMetadataForDescendantsLastIndexed;

    private final Date descriptiveMetadataForItemsLastIndexed;
    private final Date descriptiveMetadataForDescendantsLastIndexed;

    private final Date avFoundationMetadataForItemsLastIndexed;
    private final Date avFoundationMetadataForDescendantsLastIndexed;

    // Volumes
    private final boolean internalDriveRoot;
    /**
     * The drive and volume flags are plain copies of the constructor arguments; nothing here
     * checks that they agree with one another or with the writable flag of IndexEntry.
     */
    private final boolean networkDriveRoot;
    private final boolean removableDriveRoot;
    private final boolean userHome;
    private final boolean volumeConnected;
    private final boolean volumeReadOnly;

    /**
     * Stored and printed as given; describe wraps it in single quotes, so a null prints as 'null'.
     */
    private final String extraPathInfo;

    /**
     * These three mount point values are only stored and returned here; nothing in this class
     * derives them.
     */
    private final boolean mountPointRoot;
    private final String displayName;
    private final String mountPointCharacter;

    /**
     * The parameter order differs from IndexEntry's. Here name comes after the four location
     * strings, but in the super call it follows type, so callers must follow this signature and
     * not the base one.
     */
    FolderIndexEntry(EntryType type, String mountPointId, String mountPointRelativePath, String volumeId, String volumeRelativePath, String name, boolean readable,
                     boolean writable, Date fileLastModified, Date fileCreated, Date fileDataLastIndexed, Map<String, Object> dynamicFields, Date fileDataForItemsLastIndexed, Date fileDataForDescendantsLastIndexed,
                     Date folderDataLastIndexed, Date folderDataForChildrenLastIndexed, Date folderDataForDescendantsLastIndexed, Date technicalMetadataForItemsLastIndexed,
                     Date technicalMetadataForDescendantsLastIndexed, Date descriptiveMetadataForItemsLastIndexed, Date descriptiveMetadataForDescendantsLastIndexed,
                     Date avFoundationMetadataForItemsLastIndexed, Date avFoundationMetadataForDescendantsLastIndexed, boolean internalDriveRoot, boolean networkDriveRoot,
                     boolean removableDriveRoot, boolean userHome, boolean volumeConnected, boolean volumeReadOnly, String extraPathInfo, boolean mountPointRoot, String displayName, String mountPointCharacter)
    {
        // Reorders the arguments into IndexEntry's order: type, name, mount point id and path,
        // then volume id and path. The dynamicFields map is kept as the caller's own instance.
        super(type, name, mountPointId, mountPointRelativePath, volumeId, volumeRelativePath, readable, writable, fileLastModified, fileCreated, fileDataLastIndexed, dynamicFields);
        // Checked after super because getType reads the stored type; a non-folder type throws
        // IllegalArgumentException, so no such entry can be built.
        Preconditions.checkArgument(getType() == EntryType.FOLDER, "Type must be folder");

        this.fileDataForItemsLastIndexed = fileDataForItemsLastIndexed;
        this.fileDataForDescendantsLastIndexed = fileDataForDescendantsLastIndexed;

        this.folderDataLastIndexed = folderDataLastIndexed;
        this.folderDataForChildrenLastIndexed = folderDataForChildrenLastIndexed;
        this.folderDataForDescendantsLastIndexed = folderDataForDescendantsLastIndexed;

        this.technicalMetadataForItemsLastIndexed = technicalMetadataForItemsLastIndexed;
        this.technicalMetadataForDescendantsLastIndexed = technicalMetadataForDescendantsLastIndexed;

        this.descriptiveMetadataForItemsLastIndexed = descriptiveMetadataForItemsLastIndexed;
        this.descriptiveMetadataForDescendantsLastIndexed = descriptiveMetadataForDescendantsLastIndexed;

        this.avFoundationMetadataForItemsLastIndexed = avFoundationMetadataForItemsLastIndexed;
        this.avFoundationMetadataForDescendantsLastIndexed = avFoundationMetadataForDescendantsLastIndexed;

        this.internalDriveRoot = internalDriveRoot;
        this.networkDriveRoot = networkDriveRoot;
        this.removableDriveRoot = removableDriveRoot;
        this.userHome = userHome;
        this.volumeConnected = volumeConnected;
        this.volumeReadOnly = volumeReadOnly;
        this.extraPathInfo = extraPathInfo;
        this.mountPointRoot = mountPointRoot;
        this.displayName = displayName;
        this.mountPointCharacter = mountPointCharacter;
    }

    /**
     * The getters below return the stored values unchanged; none of them derives a value or
     * substitutes a default.
     */
    public Date getFileDataForItemsLastIndexed() {
        return fileDataForItemsLastIndexed;
    }

    public Date getFileDataForDescendantsLastIndexed() {
        return fileDataForDescendantsLastIndexed;
    }

    public Date getFolderDataLastIndexed() {
        return folderDataLastIndexed;
    }

    public Date getFolderDataForChildrenLastIndexed() {
        return folderDataForChildrenLastIndexed;
    }

    public Date getFolderDataForDescendantsLastIndexed() {
        return folderDataForDescendantsLastIndexed;
    }

    public Date getTechnicalMetadataForItemsLastIndexed() {
        return technicalMetadataForItemsLastIndexed;
    }

    public Date getTechnicalMetadataForDescendantsLastIndexed() {
        return technicalMetadataForDescendantsLastIndexed;
    }

    public Date getDescriptiveMetadataForItemsLastIndexed() {
        return descriptiveMetadataForItemsLastIndexed;
    }

    public Date getDescriptiveMetadataForDescendantsLastIndexed() {
        return descriptiveMetadataForDescendantsLastIndexed;
    }

    public Date getAvFoundationMetadataForItemsLastIndexed() {
        return avFoundationMetadataForItemsLastIndexed;
    }

    public Date getAvFoundationMetadataForDescendantsLastIndexed() {
        return avFoundationMetadataForDescendantsLastIndexed;
    }

    public boolean isInternalDriveRoot() {
        return internalDriveRoot;
    }

    public boolean isNetworkDriveRoot() {
        return networkDriveRoot;
    }

    public boolean isRemovableDriveRoot() {
        return removableDriveRoot;
    }

    public boolean isUserHome() {
        return userHome;
    }

    public boolean isVolumeConnected() {
        return volumeConnected;
    }

    public boolean isVolumeReadOnly() {
        return volumeReadOnly;
    }

    public String getExtraPathInfo() {
        return extraPathInfo;
    }

    public boolean isMountPointRoot() {
        return mountPointRoot;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMountPointCharacter() {
        return mountPointCharacter;
    }

    /**
     * Relies on the base describe ending with a single closing brace. That character is cut off,
     * the folder fields are appended, and the brace is restored, so the output stays one
     * IndexEntry{...} block.
     */
    @Override
    public String describe() {
        String s = super.describe();
        // For example, "IndexEntry{type=FOLDER, ..., dynamicFields=null}" becomes
        // "IndexEntry{type=FOLDER, ..., dynamicFields=null" before the folder fields are appended.
        s = s.substring(0, s.length() - 1);
        // Text values are wrapped in single quotes and dates use Date.toString, matching the base
        // format; if the base format stops ending in a brace, this cut removes the wrong
        // character.
        s = s.concat(", fileDataForItemsLastIndexed=" + fileDataForItemsLastIndexed + ", fileDataForDecendantsLastIndexed=" + fileDataForDescendantsLastIndexed
                + ", folderDataLastIndexed=" + folderDataLastIndexed + ", folderDataForChildrenLastIndexed=" + folderDataForChildrenLastIndexed
                + ", folderDataForDescendantsLastIndexed=" + folderDataForDescendantsLastIndexed + ", technicalMetadataForItemsLastIndexed=" + technicalMetadataForItemsLastIndexed
                + ", technicalMetadataForDescendantsLastIndexed=" + technicalMetadataForDescendantsLastIndexed + ", descriptiveMetadataForItemsLastIndexed=" + descriptiveMetadataForItemsLastIndexed
                + ", descriptiveMetadataForDescendantsLastIndexed=" + descriptiveMetadataForDescendantsLastIndexed + ", avFoundationMetadataForItemsLastIndexed=" + avFoundationMetadataForItemsLastIndexed
                + ", avFoundationMetadataForDescendantsLastIndexed=" + avFoundationMetadataForDescendantsLastIndexed + ", internalDriveRoot=" + internalDriveRoot + ", networkDriveRoot=" + networkDriveRoot
                + ", removableDriveRoot=" + removableDriveRoot + ", userHome=" + userHome + ", volumeConnected=" + volumeConnected + ", volumeReadOnly=" + volumeReadOnly + ", extraPathInfo='" + extraPathInfo + '\''
                + ", mountPointRoot=" + mountPointRoot + ", displayName='" + displayName + '\'' + ", mountPointCharacter='" + mountPointCharacter + '\'' + '}');
        return s;
    }

}
