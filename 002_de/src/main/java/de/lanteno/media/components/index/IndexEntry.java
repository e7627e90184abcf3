/*
 * Read-only wrapper around one Solr document from the index, together with the service and
 * metadata store it came from. create picks IndexedItem or FolderEntry by the stored entry type.
 * The getters read single fields by their MetadataField names. The keyOf helpers build the
 * "volumeKey:resource" string that QueryFactory matches against the ID field.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Date;

import de.lanteno.fs.ModifiableFile;
import de.lanteno.fs.Resource;
import de.lanteno.media.components.metadata.DynamicField;
import de.lanteno.media.components.metadata.FieldType;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.metadata.Rating;

import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IndexEntry {
  protected final SolrDocument document;
  protected final VolumeProviderService index;
  protected final MetadataStore source;

  IndexEntry(VolumeProviderService pService, MetadataStore pSource, SolrDocument pDocument) {
    index = pService;
    source = pSource;
    document = pDocument;
  }

  static IndexEntry create(VolumeProviderService pService, MetadataStore pSource, SolrDocument pDocument) {
    // valueOf throws NullPointerException if the stored type is missing and
    // IllegalArgumentException if it is not an EntryType name. Any type other than ITEM becomes a
    // FolderEntry.
    EntryType type = EntryType.valueOf((String)pDocument.getFieldValue(MetadataField.ENTRY_TYPE.getName()));
    return type == EntryType.ITEM ? new IndexedItem(pService, pSource, pDocument) : new FolderEntry(pService, pSource, pDocument);
  }

  public static Function<IndexEntry,Resource> toResourceFunction() {
    return new IndexEntryToResourceFunction();
  }

  public static String keyOf(ModifiableFile pModifiable) {
    // Resolves the file's FileSystemProvider and delegates, so all three overloads produce the
    // same key format.
    return keyOf(pModifiable.resolve(FileSystemProvider.class), pModifiable.getResource());
  }

  public static String keyOf(FileSystemProvider pProvider, Resource pResource) {
    return keyOf(pProvider.getVolumeKey(), pResource);
  }

  public static String keyOf(String pVolumeKey, Resource pResource) {
    // Example: volume key "v1" and a resource printing as "a/b" give "v1:a/b".
    return pVolumeKey + ":" + pResource.toString();
  }

  public EntryType getEntryType() {
    return EntryType.valueOf((String)document.getFieldValue(MetadataField.ENTRY_TYPE.getName()));
  }

  /** The mount point id of the entry **/
  public String getPath() {
    return (String)document.getFieldValue(MetadataField.MOUNT_POINT_ID.getName());
  }

  public String getVolumeId() {
    return (String)document.getFieldValue(MetadataField.NAME.getName());
  }

  public Resource getResource() {
    String path = getRelativePath();
    // A missing or empty relative path maps to Resource.EMPTY rather than to a resource built from
    // an empty string.
    return Strings.isNullOrEmpty(path) ? Resource.EMPTY : Resource.of(path, getVolumeId());
  }

  public boolean isPublished() {
    // Unboxing throws NullPointerException if the document has no value for this field; the same
    // holds for isFavorite.
    return (Boolean)document.getFieldValue(MetadataField.READABLE.getName());
  }

  public boolean isFavorite() {
    return (Boolean)document.getFieldValue(MetadataField.WRITABLE.getName());
  }

  public Date getCreated() {
    return (Date)document.getFieldValue(MetadataField.FILE_LAST_MODIFIED.getName());
  }

  public Date getModified() {
    return (Date)document.getFieldValue(MetadataField.FILE_DATA_LAST_INDEXED.getName());
  }

  /** The relative path of the entry **/
  public String getPathPrefix() {
    return (String)document.getFieldValue(MetadataField.MOUNT_POINT_RELATIVE_PATH.getName());
  }

  public String getRelativePath() {
    return (String)document.getFieldValue(MetadataField.VOLUME_RELATIVE_PATH.getName());
  }

  public String getVolumeKey() {
    return (String)document.getFieldValue(MetadataField.VOLUME_ID.getName());
  }

  public Object getFieldValue(DynamicField pField) {
    // Maps the dynamic field to its index field, reads the stored value, and converts it according
    // to the dynamic field's type.
    MetadataField field = MetadataField.fromDynamicField(pField);
    return convertValue(pField.getFieldType(), document.getFieldValue(field.getName()));
  }

  private Object convertValue(FieldType pType, Object pValue) {
    if(pType == FieldType.RATING) {
      // Rating values must be stored as Integer. Anything else, including null, fails with
      // IllegalArgumentException.
      Preconditions.checkArgument(pValue instanceof Integer, "Expected integer value for rating field: %s", pValue);
      return Rating.fromValue((Integer)pValue);
    }

    return pValue;
  }

  @Override
  public String toString() {
    return "IndexEntry[" + getVolumeKey() + ":" + getResource() + "]";
  }

  /**
   * Prints the whole Solr document, whereas toString shows only the volume key and resource.
   */
  public String toDebugString() {
    final StringBuilder builder = new StringBuilder("IndexEntry{");
    builder.append("solrDocument=").append(document);
    builder.append('}');
    return builder.toString();
  }

  protected static Logger logger = LoggerFactory.getLogger(IndexEntry.class.getName());
}
