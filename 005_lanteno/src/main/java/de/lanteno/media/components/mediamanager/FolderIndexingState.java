/*
 * Immutable, folder-only extension of the item metadata that records when each kind of indexing
 * last ran for a folder, together with flags describing what kind of root the folder is. The
 * constructor forwards the common item fields to ItemMetadata, checks that the resulting type is
 * FOLDER, and then stores every extra value exactly as given, with no null checks or copying. The
 * getters therefore return the same Date instances that were passed in. describe extends the base
 * description with all these fields for diagnostics.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;

public class FolderIndexingState extends ItemMetadata {

    /**
     * File-data timestamps come as one pair for the folder's own items and one for its
     * descendants, each with an Incr twin. Any of them may be null, since nothing here rejects
     * null.
     */
    private final Date fileDataForItemsLastIndexed;
    private final Date fileDataForItemsLastIndexedIncr;
    private final Date fileDataForDescendantsLastIndexed;
    private final Date fileDataForDescendantsLastIndexedIncr;

    /**
     * Folder-data timestamps differ in shape from the other groups: the folder itself and its
     * children have a single value each, and only the descendants value has an Incr twin.
     */
    private final Date folderDataLastIndexed;
    private final Date folderDataForChildrenLastIndexed;
    private final Date folderDataForDescendantsLastIndexed;
    private final Date folderDataForDescendantsLastIndexedIncr;

    /**
     * The technical, descriptive and AV Foundation metadata groups below repeat the file-data
     * layout of items and descendants, each with an Incr twin.
     */
    private final Date technicalMetadataForItemsLastIndexed;
    private final Date technicalMetadataForItemsLastIndexedIncr;
    private final Date technicalMetadataForDescendantsLastIndexed;
    private final Date technicalMetadataForDescendantsLastIndexedIncr;

    private final Date descriptiveMetadataForItemsLastIndexed;
    private final Date descriptiveMetadataForItemsLastIndexedIncr;
    private final Date descriptiveMetadataForDescendantsLastIndexed;
    private final Date descriptiveMetadataForDescendantsLastIndexedIncr;

    private final Date avFoundationMetadataForItemsLastIndexed;
    private final Date avFoundationMetadataForItemsLastIndexedIncr;
    private final Date avFoundationMetadataForDescendantsLastIndexed;
    private final Date avFoundationMetadataForDescendantsLastIndexedIncr;

    /**
     * Root-kind flags; the class does not check that they exclude one another, so several may be
     * true at once.
     */
    private final boolean internalDriveRoot;
    private final boolean networkDriveRoot;
    private final boolean removableDriveRoot;
    private final boolean userHome;

    /**
     * Connection state as supplied when this object was built; nothing here refreshes it later.
     */
    private final boolean volumeConnected;
    /**
     * Filled from the constructor's status parameter; describe prints it under the extraPathInfo
     * label.
     */
    private final String extraPathInfo;

    /**
     * Mount-point details; displayName and mountPointCharacter are accepted as null because this
     * class performs no check on them.
     */
    private final boolean mountPointRoot;
    private final String displayName;
    private final String mountPointCharacter;

    /**
     * Package-private, so instances are created only from inside this package. Parameters follow
     * the field groups in declaration order. A mix-up between two adjacent Date or boolean
     * arguments still compiles, so callers must be checked against this list whenever a parameter
     * is added or reordered.
     */
    FolderIndexingState( ItemType itemType,
                         String key,
                         String parentKey,
                         String parentFolder,
                         String uuid,
                         String name,
                         boolean readable,
                         boolean writable,
                         Date creationTime,
                         Date lastModifiedTime,
                         Date lastAccessTime,
                         Map<String, Object> attributes,

                         Date fileDataForItemsLastIndexed,
                         Date fileDataForItemsLastIndexedIncr,
                         Date fileDataForDescendantsLastIndexed,
                         Date fileDataForDescendantsLastIndexedIncr,

                         Date folderDataLastIndexed,
                         Date folderDataForChildrenLastIndexed,
                         Date folderDataForDescendantsLastIndexed,
                         Date folderDataForDescendantsLastIndexedIncr,

                         Date technicalMetadataForItemsLastIndexed,
                         Date technicalMetadataForItemsLastIndexedIncr,
                         Date technicalMetadataForDescendantsLastIndexed,
                         Date technicalMetadataForDescendantsLastIndexedIncr,

                         Date descriptiveMetadataForItemsLastIndexed,
                         Date descriptiveMetadataForItemsLastIndexedIncr,
                         Date descriptiveMetadataForDescendantsLastIndexed,
                         Date descriptiveMetadataForDescendantsLastIndexedIncr,

                         Date avFoundationMetadataForItemsLastIndexed,
                         Date avFoundationMetadataForItemsLastIndexedIncr,
                         Date avFoundationMetadataForDescendantsLastIndexed,
                         Date avFoundationMetadataForDescendantsLastIndexedIncr,
                         boolean internalDriveRoot,
                         boolean networkDriveRoot,
                         boolean removableDriveRoot,
                         boolean userHome,
                         boolean volumeConnected,
                         String status,
                         boolean mountPointRoot,
                         String displayName,
                         String mountPointCharacter) {
        // Note the order handed to the base constructor: name comes second, before key, parentKey,
        // parentFolder and uuid, unlike the order of this constructor's own parameters.
        super( itemType, name, key, parentKey, parentFolder, uuid, readable, writable, creationTime, lastModifiedTime, lastAccessTime, attributes );

        // Checked after super because the type is read back through getType(). Any other item type
        // throws IllegalArgumentException and no instance is produced.
        Preconditions.checkArgument( getType() == ItemType.FOLDER, "Type must be folder" );

        // The assignments keep the caller's references, so a Date changed by the caller afterwards
        // changes what the getters report.
        this.fileDataForItemsLastIndexed = fileDataForItemsLastIndexed;
        this.fileDataForItemsLastIndexedIncr = fileDataForItemsLastIndexedIncr;
        this.fileDataForDescendantsLastIndexed = fileDataForDescendantsLastIndexed;
        this.fileDataForDescendantsLastIndexedIncr = fileDataForDescendantsLastIndexedIncr;

        this.folderDataLastIndexed = folderDataLastIndexed;
        this.folderDataForChildrenLastIndexed = folderDataForChildrenLastIndexed;
        this.folderDataForDescendantsLastIndexed = folderDataForDescendantsLastIndexed;
        this.folderDataForDescendantsLastIndexedIncr = folderDataForDescendantsLastIndexedIncr;

        this.technicalMetadataForItemsLastIndexed = technicalMetadataForItemsLastIndexed;
        this.technicalMetadataForItemsLastIndexedIncr = technicalMetadataForItemsLastIndexedIncr;
        this.technicalMetadataForDescendantsLastIndexed = technicalMetadataForDescendantsLastIndexed;
        this.technicalMetadataForDescendantsLastIndexedIncr = technicalMetadataForDescendantsLastIndexedIncr;

        this.descriptiveMetadataForItemsLastIndexed = descriptiveMetadataForItemsLastIndexed;
        this.descriptiveMetadataForItemsLastIndexedIncr = descriptiveMetadataForItemsLastIndexedIncr;
        this.descriptiveMetadataForDescendantsLastIndexed = descriptiveMetadataForDescendantsLastIndexed;
        this.descriptiveMetadataForDescendantsLastIndexedIncr = descriptiveMetadataForDescendantsLastIndexedIncr;

        this.avFoundationMetadataForItemsLastIndexed = avFoundationMetadataForItemsLastIndexed;
        this.avFoundationMetadataForItemsLastIndexedIncr = avFoundationMetadataForItemsLastIndexedIncr;
        this.avFoundationMetadataForDescendantsLastIndexed = avFoundationMetadataForDescendantsLastIndexed;
        this.avFoundationMetadataForDescendantsLastIndexedIncr = avFoundationMetadataForDescendantsLastIndexedIncr;

        this.internalDriveRoot = internalDriveRoot;
        this.networkDriveRoot = networkDriveRoot;
        this.removableDriveRoot = removableDriveRoot;
        this.userHome = userHome;

        this.volumeConnected = volumeConnected;
        this.extraPathInfo = status;

        this.mountPointRoot = mountPointRoot;
        this.displayName = displayName;
        this.mountPointCharacter = mountPointCharacter;
    }

    /**
     * Getters return stored values unchanged and return null for any timestamp that was passed as
     * null.
     */
    public Date getFileDataForItemsLastIndexed() {
        return fileDataForItemsLastIndexed;
    }

    public Date getFileDataForItemsLastIndexedIncr() {
        return fileDataForItemsLastIndexedIncr;
    }

    public Date getFileDataForDescendantsLastIndexed() {
        return fileDataForDescendantsLastIndexed;
    }

    public Date getFileDataForDescendantsLastIndexedIncr() {
        return fileDataForDescendantsLastIndexedIncr;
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

    public Date getFolderDataForDescendantsLastIndexedIncr() {
        return folderDataForDescendantsLastIndexedIncr;
    }

    public Date getTechnicalMetadataForItemsLastIndexed() {
        return technicalMetadataForItemsLastIndexed;
    }

    public Date getTechnicalMetadataForItemsLastIndexedIncr() {
        return technicalMetadataForItemsLastIndexedIncr;
    }

    public Date getTechnicalMetadataForDescendantsLastIndexed() {
        return technicalMetadataForDescendantsLastIndexed;
    }

    public Date getTechnicalMetadataForDescendantsLastIndexedIncr() {
        return technicalMetadataForDescendantsLastIndexedIncr;
    }

    public Date getDescriptiveMetadataForItemsLastIndexed() {
        return descriptiveMetadataForItemsLastIndexed;
    }

    public Date getDescriptiveMetadataForItemsLastIndexedIncr() {
        return descriptiveMetadataForItemsLastIndexedIncr;
    }

    public Date getDescriptiveMetadataForDescendantsLastIndexed() {
        return descriptiveMetadataForDescendantsLastIndexed;
    }

    public Date getDescriptiveMetadataForDescendantsLastIndexedIncr() {
        return descriptiveMetadataForDescendantsLastIndexedIncr;
    }

    /**
     * The AV Foundation getters list descendants before items, unlike the field order; each
     * returns the field its name matches.
     */
    public Date getAvFoundationMetadataForDescendantsLastIndexed() {
        return avFoundationMetadataForDescendantsLastIndexed;
    }

    public Date getAvFoundationMetadataForDescendantsLastIndexedIncr() {
        return avFoundationMetadataForDescendantsLastIndexedIncr;
    }

    public Date getAvFoundationMetadataForItemsLastIndexed() {
        return avFoundationMetadataForItemsLastIndexed;
    }

    public Date getAvFoundationMetadataForItemsLastIndexedIncr() {
        return avFoundationMetadataForItemsLastIndexedIncr;
    }

    /**
     * Root-kind flags are reported exactly as supplied; nothing derives them from the path.
     */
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

    /**
     * Returns the value passed as status to the constructor.
     */
    public String getExtraPathInfo() {
        return extraPathInfo;
    }

    public boolean isMountPointRoot() {
        return mountPointRoot;
    }

    /**
     * Stored display name from construction, not computed from the path as FileDisplayNames does.
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getMountPointCharacter() {
        return mountPointCharacter;
    }

    @Override
    public String describe() {
        // The base description is computed first and its last character is cut off, so this
        // class's fields continue inside the same brace pair. An empty base string would make
        // substring throw StringIndexOutOfBoundsException.
        String superString = super.describe();
        final StringBuilder sb = new StringBuilder( superString.substring( 0, superString.length() - 1 ) );

        // Null dates print as the text null through StringBuilder.append(Object); non-null dates
        // use Date.toString, which depends on the default time zone.
        sb.append( ", fileDataForItemsLastIndexed=" ).append( fileDataForItemsLastIndexed );
        sb.append( ", fileDataForItemsLastIndexedIncr=" ).append( fileDataForItemsLastIndexedIncr );
        sb.append( ", fileDataForDecendantsLastIndexed=" ).append( fileDataForDescendantsLastIndexed );
        sb.append( ", fileDataForDescendantsLastIndexedIncr=" ).append( fileDataForDescendantsLastIndexedIncr );

        sb.append( ", folderDataLastIndexed=" ).append( folderDataLastIndexed );
        sb.append( ", folderDataForChildrenLastIndexed=" ).append( folderDataForChildrenLastIndexed );
        sb.append( ", folderDataForDescendantsLastIndexed=" ).append( folderDataForDescendantsLastIndexed );
        sb.append( ", folderDataForDescendantsLastIndexedIncr=" ).append( folderDataForDescendantsLastIndexedIncr );

        sb.append( ", technicalMetadataForItemsLastIndexed=" ).append( technicalMetadataForItemsLastIndexed );
        sb.append( ", technicalMetadataForItemsLastIndexedIncr=" ).append( technicalMetadataForItemsLastIndexedIncr );
        sb.append( ", technicalMetadataForDescendantsLastIndexed=" ).append( technicalMetadataForDescendantsLastIndexed );
        sb.append( ", technicalMetadataForDescendantsLastIndexedIncr=" ).append( technicalMetadataForDescendantsLastIndexedIncr );

        sb.append( ", descriptiveMetadataForItemsLastIndexed=" ).append( descriptiveMetadataForItemsLastIndexed );
        sb.append( ", descriptiveMetadataForItemsLastIndexedIncr=" ).append( descriptiveMetadataForItemsLastIndexedIncr );
        sb.append( ", descriptiveMetadataForDescendantsLastIndexed=" ).append( descriptiveMetadataForDescendantsLastIndexed );
        sb.append( ", descriptiveMetadataForDescendantsLastIndexedIncr=" ).append( descriptiveMetadataForDescendantsLastIndexedIncr );

        sb.append( ", avFoundationMetadataForItemsLastIndexed=" ).append( avFoundationMetadataForItemsLastIndexed );
        sb.append( ", avFoundationMetadataForItemsLastIndexedIncr=" ).append( avFoundationMetadataForItemsLastIndexedIncr );
        sb.append( ", avFoundationMetadataForDescendantsLastIndexed=" ).append( avFoundationMetadataForDescendantsLastIndexed );
        sb.append( ", avFoundationMetadataForDescendantsLastIndexedIncr=" ).append( avFoundationMetadataForDescendantsLastIndexedIncr );

        sb.append( ", internalDriveRoot=" ).append( internalDriveRoot );
        sb.append( ", networkDriveRoot=" ).append( networkDriveRoot );
        sb.append( ", removableDriveRoot=" ).append( removableDriveRoot );
        sb.append( ", userHome=" ).append( userHome );

        sb.append( ", volumeConnected=" ).append( volumeConnected );
        // String fields are wrapped in single quotes so empty values and surrounding spaces stay
        // visible; booleans and dates are not quoted.
        sb.append( ", extraPathInfo='" ).append( extraPathInfo ).append( '\'' );

        sb.append( ", mountPointRoot=" ).append( mountPointRoot );
        sb.append( ", displayName='" ).append( displayName ).append( '\'' );
        sb.append( ", mountPointCharacter='" ).append( mountPointCharacter ).append( '\'' );
        // Closes the brace pair whose original closing character was removed above.
        sb.append( '}' );
        return sb.toString();
    }
}
