/*
 * Folder view of an index document. Each getter reads one stored field from the Solr document and
 * casts it. getParentFolder turns the stored volume id and relative path back into a Folder
 * through the service's volume providers.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Date;

import de.lanteno.content.Folder;

import org.apache.solr.common.SolrDocument;

import de.lanteno.media.components.metadata.MetadataStore;

public class FolderEntry extends IndexEntry {
  FolderEntry(VolumeProviderService pService, MetadataStore pSource, SolrDocument pDocument) {
    super(pService, pSource, pDocument);
    // Rejects documents whose stored entry type is not FOLDER. getEntryType itself throws first if
    // the type is missing or not an EntryType name.
    Preconditions.checkArgument(getEntryType() == EntryType.FOLDER, "Type must be folder");
  }

  public Date getFirstSeen() {
    // This and the following date getters return null when the field is absent, and throw
    // ClassCastException if the field holds something other than a Date.
    return (Date)document.getFieldValue(MetadataField.FILE_DATA_ITEMS_LAST_INDEXED.getName());
  }

  public Date getLastSeen() {
    return (Date)document.getFieldValue(MetadataField.FILE_DATA_DESCENDANTS_LAST_INDEXED.getName());
  }

  public Date getCreatedDate() {
    return (Date)document.getFieldValue(MetadataField.FOLDER_DATA_LAST_INDEXED.getName());
  }

  public Date getLastModifiedDate() {
    return (Date)document.getFieldValue(MetadataField.FOLDER_DATA_CHILDREN_LAST_INDEXED.getName());
  }

  public Date getLastIndexed() {
    return (Date)document.getFieldValue(MetadataField.FOLDER_DATA_DESCENDANTS_LAST_INDEXED.getName());
  }

  public Date getUpdatedDate() {
    return (Date)document.getFieldValue(MetadataField.TECH_METADATA_ITEMS_LAST_INDEXED.getName());
  }

  public Date getRemovedDate() {
    return (Date)document.getFieldValue(MetadataField.TECH_METADATA_DESCENDANTS_LAST_INDEXED.getName());
  }

  public Date getSyncedDate() {
    return (Date)document.getFieldValue(MetadataField.DESCRIPTIVE_METADATA_ITEMS_LAST_INDEXED.getName());
  }

  public Date getArchivedDate() {
    return (Date)document.getFieldValue(MetadataField.DESCRIPTIVE_METADATA_DESCENDANTS_LAST_INDEXED.getName());
  }

  public Folder getParentFolder() {
    // Returns null when the service knows no provider for the stored volume id.
    FileSystemProvider provider = index.findVolumeProviderById((String)document.getFieldValue(MetadataField.VOLUME_ID.getName()));
    if(provider == null) {
      return null;
    }
    // A missing or empty relative path means the entry is the volume root, so the root folder is
    // returned instead of resolving an empty path.
    return Strings.isNullOrEmpty(getRelativePath()) ? provider.getMountPoint().getLocation().getRoot() : provider.getMountPoint().getLocation().getRoot().resolveFolder(getRelativePath());
  }
}
