/*
 * Extends MediaRecord with indexing timestamps and volume facts for a folder record. The
 * constructor forwards the common record data to MediaRecord, then requires the resulting kind to
 * be FOLDER. It stores twenty dates in five groups (file data, folder data, technical, descriptive
 * and AV metadata), most with Incr variants, alongside drive and mount-point flags and three
 * strings. All fields are final and are only read back through getters or printed by describe,
 * which appends them to the parent's description.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;

/**
 * Value type for a folder record that contains no actual content but instead
 * information about its state, such as the last time it was indexed.
 */
public class FolderIndexingInfo
    extends MediaRecord
{
    /**
     * The four fileData dates hold, for items and for descendants, a plain and an Incr timestamp;
     * like every date here they may be null, since nothing checks them.
     */
    private final Date fileDataItemsIndexedAt, fileDataItemsIndexedIncrAt;

    private final Date fileDataDescendantsIndexedAt, fileDataDescendantsIndexedIncrAt;

    /**
     * folderData has no Incr variant for its own date or its children's date, only for
     * descendants.
     */
    private final Date folderDataIndexedAt, folderDataChildrenIndexedAt;

    private final Date folderDataDescendantsIndexedAt, folderDataDescendantsIndexedIncrAt;

    /**
     * techMeta, descMeta and avMeta follow the same layout as fileData: items and descendants,
     * each with a plain and an Incr date.
     */
    private final Date techMetaItemsIndexedAt, techMetaItemsIndexedIncrAt;

    private final Date techMetaDescendantsIndexedAt, techMetaDescendantsIndexedIncrAt;

    private final Date descMetaItemsIndexedAt, descMetaItemsIndexedIncrAt;

    private final Date descMetaDescendantsIndexedAt, descMetaDescendantsIndexedIncrAt;

    private final Date avMetaItemsIndexedAt, avMetaItemsIndexedIncrAt;

    private final Date avMetaDescendantsIndexedAt, avMetaDescendantsIndexedIncrAt;

    /**
     * The constructor stores these flags as given and does not relate them to one another.
     */
    private final boolean internalDriveRoot;

    private final boolean networkDriveRoot;

    private final boolean removableDriveRoot;

    private final boolean userHome;

    private final boolean volumeConnected;

    /**
     * extraPathInfo, displayName and mountPointCharacter may be null; describe then prints them as
     * 'null' inside their quotes.
     */
    private final String extraPathInfo;

    private final boolean mountPointRoot;

    private final String displayName;

    private final String mountPointCharacter;

    /**
     * Package-private, so only code in this package builds these records; all twenty date
     * parameters share the type Date, so the compiler cannot catch two of them passed in swapped
     * order.
     */
    FolderIndexingInfo(
        EntryType itemKind,
        String volumeId,
        String name,
        String pathKey,
        String linkTargetKey,
        String contentHashKey,
        boolean csvFilePresent,
        boolean frameworkFilePresent,
        Date lastModified,
        Date metadataLastModified,
        Date contentHashLastModified,
        Map<String, Object> checksumsMap,
        Date fileDataItemsIndexedAt,
        Date fileDataItemsIndexedIncrAt,
        Date fileDataDescendantsIndexedAt,
        Date fileDataDescendantsIndexedIncrAt,
        Date folderDataIndexedAt,
        Date folderDataChildrenIndexedAt,
        Date folderDataDescendantsIndexedAt,
        Date folderDataDescendantsIndexedIncrAt,
        Date techMetaItemsIndexedAt,
        Date techMetaItemsIndexedIncrAt,
        Date techMetaDescendantsIndexedAt,
        Date techMetaDescendantsIndexedIncrAt,
        Date descMetaItemsIndexedAt,
        Date descMetaItemsIndexedIncrAt,
        Date descMetaDescendantsIndexedAt,
        Date descMetaDescendantsIndexedIncrAt,
        Date avMetaItemsIndexedAt,
        Date avMetaItemsIndexedIncrAt,
        Date avMetaDescendantsIndexedAt,
        Date avMetaDescendantsIndexedIncrAt,
        boolean internalDriveRoot,
        boolean networkDriveRoot,
        boolean removableDriveRoot,
        boolean userHome,
        boolean volumeConnected,
        String extraPathInfo,
        boolean mountPointRoot,
        String displayName,
        String mountPointCharacter)
    {
        // contentHashKey is passed second here, ahead of volumeId, so the superclass's argument
        // order differs from this constructor's parameter order.
        super(itemKind,
            contentHashKey,
            volumeId,
            name,
            pathKey,
            linkTargetKey,
            csvFilePresent,
            frameworkFilePresent,
            lastModified,
            metadataLastModified,
            contentHashLastModified,
            checksumsMap);

        // Any kind other than FOLDER, as reported by getKind() once the superclass part is built,
        // throws IllegalArgumentException and no record is created.
        Preconditions.checkArgument(
            getKind() == EntryType.FOLDER,
            "Type must be folder");

        // Dates are stored as the very objects passed in, not copies, and the getters return them,
        // so a caller changing one of these Dates changes this record.
        this.fileDataItemsIndexedAt = fileDataItemsIndexedAt;
        this.fileDataItemsIndexedIncrAt = fileDataItemsIndexedIncrAt;
        this.fileDataDescendantsIndexedAt = fileDataDescendantsIndexedAt;
        this.fileDataDescendantsIndexedIncrAt = fileDataDescendantsIndexedIncrAt;

        this.folderDataIndexedAt = folderDataIndexedAt;
        this.folderDataChildrenIndexedAt = folderDataChildrenIndexedAt;
        this.folderDataDescendantsIndexedAt = folderDataDescendantsIndexedAt;
        this.folderDataDescendantsIndexedIncrAt = folderDataDescendantsIndexedIncrAt;

        this.techMetaItemsIndexedAt = techMetaItemsIndexedAt;
        this.techMetaItemsIndexedIncrAt = techMetaItemsIndexedIncrAt;
        this.techMetaDescendantsIndexedAt = techMetaDescendantsIndexedAt;
        this.techMetaDescendantsIndexedIncrAt = techMetaDescendantsIndexedIncrAt;

        this.descMetaItemsIndexedAt = descMetaItemsIndexedAt;
        this.descMetaItemsIndexedIncrAt = descMetaItemsIndexedIncrAt;
        this.descMetaDescendantsIndexedAt = descMetaDescendantsIndexedAt;
        this.descMetaDescendantsIndexedIncrAt = descMetaDescendantsIndexedIncrAt;

        this.avMetaItemsIndexedAt = avMetaItemsIndexedAt;
        this.avMetaItemsIndexedIncrAt = avMetaItemsIndexedIncrAt;
        this.avMetaDescendantsIndexedAt = avMetaDescendantsIndexedAt;
        this.avMetaDescendantsIndexedIncrAt = avMetaDescendantsIndexedIncrAt;
        this.internalDriveRoot = internalDriveRoot;
        this.networkDriveRoot = networkDriveRoot;
        this.removableDriveRoot = removableDriveRoot;
        this.userHome = userHome;
        this.volumeConnected = volumeConnected;
        this.extraPathInfo = extraPathInfo;
        this.mountPointRoot = mountPointRoot;
        this.displayName = displayName;
        this.mountPointCharacter = mountPointCharacter;
    }


    /**
     * Each getter returns its field unchanged, null included.
     */
    public Date getFileDataItemsIndexedAt()
    {
        return fileDataItemsIndexedAt;
    }


    public Date getFileDataItemsIndexedIncrAt()
    {
        return fileDataItemsIndexedIncrAt;
    }


    public Date getFileDataDescendantsIndexedAt()
    {
        return fileDataDescendantsIndexedAt;
    }


    public Date getFileDataDescendantsIndexedIncrAt()
    {
        return fileDataDescendantsIndexedIncrAt;
    }

    public Date getFolderDataIndexedAt()
    {
        return folderDataIndexedAt;
    }


    public Date getFolderDataChildrenIndexedAt()
    {
        return folderDataChildrenIndexedAt;
    }


    public Date getFolderDataDescendantsIndexedAt()
    {
        return folderDataDescendantsIndexedAt;
    }


    public Date getFolderDataDescendantsIndexedIncrAt()
    {
        return folderDataDescendantsIndexedIncrAt;
    }

    public Date getTechMetaItemsIndexedAt()
    {
        return techMetaItemsIndexedAt;
    }


    public Date getTechMetaItemsIndexedIncrAt()
    {
        return techMetaItemsIndexedIncrAt;
    }


    public Date getTechMetaDescendantsIndexedAt()
    {
        return techMetaDescendantsIndexedAt;
    }


    public Date getTechMetaDescendantsIndexedIncrAt()
    {
        return techMetaDescendantsIndexedIncrAt;
    }


    public Date getDescMetaItemsIndexedAt()
    {
        return descMetaItemsIndexedAt;
    }


    public Date getDescMetaItemsIndexedIncrAt()
    {
        return descMetaItemsIndexedIncrAt;
    }


    public Date getDescMetaDescendantsIndexedAt()
    {
        return descMetaDescendantsIndexedAt;
    }


    public Date getDescMetaDescendantsIndexedIncrAt()
    {
        return descMetaDescendantsIndexedIncrAt;
    }


    /**
     * The AV getters list descendants before items, unlike the other groups; each still returns
     * the field its name gives.
     */
    public Date getAvMetaDescendantsIndexedAt()
    {
        return avMetaDescendantsIndexedAt;
    }


    public Date getAvMetaDescendantsIndexedIncrAt()
    {
        return avMetaDescendantsIndexedIncrAt;
    }


    public Date getAvMetaItemsIndexedAt()
    {
        return avMetaItemsIndexedAt;
    }


    public Date getAvMetaItemsIndexedIncrAt()
    {
        return avMetaItemsIndexedIncrAt;
    }


    /**
     * The flags are returned as stored; no getter derives one from another or from the path.
     */
    public boolean isInternalDriveRoot()
    {
        return internalDriveRoot;
    }


    public boolean isNetworkDriveRoot()
    {
        return networkDriveRoot;
    }


    public boolean isRemovableDriveRoot()
    {
        return removableDriveRoot;
    }


    public boolean isUserHome()
    {
        return userHome;
    }


    public boolean isVolumeConnected()
    {
        return volumeConnected;
    }


    /**
     * The three strings are returned exactly as passed to the constructor.
     */
    public String getExtraPathInfo()
    {
        return extraPathInfo;
    }


    public boolean isMountPointRoot()
    {
        return mountPointRoot;
    }


    public String getDisplayName()
    {
        return displayName;
    }


    public String getMountPointCharacter()
    {
        return mountPointCharacter;
    }

    /**
     * Builds on super.describe() by dropping its last character and appending these fields and a
     * closing brace, e.g. a parent text X{a=1} becomes X{a=1, fileDataForItemsLastIndexed=...,
     * ...}. The parent's text must end with the brace being replaced and must not be empty, since
     * substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    @Override
    public String describe()
    {
        String description = super.describe();
        // The printed labels differ from the field names, such as
        // technicalMetadataForItemsLastIndexed for techMetaItemsIndexedAt, so a search through log
        // output must use these labels; null dates print as null.
        return
            description.substring(0, description.length() - 1).concat(
            ", fileDataForItemsLastIndexed=" + fileDataItemsIndexedAt
                + ", fileDataForItemsLastIndexedIncr=" + fileDataItemsIndexedIncrAt
                + ", fileDataForDecendantsLastIndexed=" + fileDataDescendantsIndexedAt
                + ", fileDataForDescendantsLastIndexedIncr=" + fileDataDescendantsIndexedIncrAt
                + ", folderDataLastIndexed=" + folderDataIndexedAt
                + ", folderDataForChildrenLastIndexed=" + folderDataChildrenIndexedAt
                + ", folderDataForDescendantsLastIndexed=" + folderDataDescendantsIndexedAt
                + ", folderDataForDescendantsLastIndexedIncr=" + folderDataDescendantsIndexedIncrAt
                + ", technicalMetadataForItemsLastIndexed=" + techMetaItemsIndexedAt
                + ", technicalMetadataForItemsLastIndexedIncr=" + techMetaItemsIndexedIncrAt
                + ", technicalMetadataForDescendantsLastIndexed=" + techMetaDescendantsIndexedAt
                + ", technicalMetadataForDescendantsLastIndexedIncr=" + techMetaDescendantsIndexedIncrAt
                + ", descriptiveMetadataForItemsLastIndexed=" + descMetaItemsIndexedAt
                + ", descriptiveMetadataForItemsLastIndexedIncr=" + descMetaItemsIndexedIncrAt
                + ", descriptiveMetadataForDescendantsLastIndexed=" + descMetaDescendantsIndexedAt
                + ", descriptiveMetadataForDescendantsLastIndexedIncr=" + descMetaDescendantsIndexedIncrAt
                + ", avFoundationMetadataForItemsLastIndexed=" + avMetaItemsIndexedAt
                + ", avFoundationMetadataForItemsLastIndexedIncr=" + avMetaItemsIndexedIncrAt
                + ", avFoundationMetadataForDescendantsLastIndexed=" + avMetaDescendantsIndexedAt
                + ", avFoundationMetadataForDescendantsLastIndexedIncr=" + avMetaDescendantsIndexedIncrAt
                + ", internalDriveRoot=" + internalDriveRoot
                + ", networkDriveRoot=" + networkDriveRoot
                + ", removableDriveRoot=" + removableDriveRoot
                + ", userHome=" + userHome
                + ", volumeConnected=" + volumeConnected
                + ", extraPathInfo='" + extraPathInfo + '\''
                + ", mountPointRoot=" + mountPointRoot
                + ", displayName='" + displayName + '\''
                + ", mountPointCharacter='" + mountPointCharacter + '\''
                + '}');
    }
}
