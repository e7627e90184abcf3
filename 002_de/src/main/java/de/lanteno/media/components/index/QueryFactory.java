/*
 * Static entry point for building index queries. Each method wraps a value in the Criterion
 * subclass for one fixed MetadataField, and and/or combine criteria into composites. The folder
 * helpers resolve a Folder's FileSystemProvider to get its volume key, then match the volume
 * field, the entry type and the relative path together. Methods that resolve providers rethrow any
 * exception, including their own argument checks, as RuntimeException.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.MediaType;
import de.lanteno.fs.Resource;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.DynamicField;

import java.util.Date;
import java.util.Locale;

public class QueryFactory {

  public static Criterion matchAll() {
    return new MatchAllCriterion();
  }

  public static Criterion byValue(String pValue) {
    // Matches the NAME field. This is the field IndexEntry.getVolumeId reads, and the one the
    // folder helpers use for the folder or provider name.
    return new StringCriterion(MetadataField.NAME, pValue);
  }

  public static Criterion byLowerCaseValue(String pValue) {
    if (pValue != null) {
      // Lowercased with Locale.ENGLISH, so the result does not depend on the default locale (for
      // example Turkish dotted and dotless i). A null value is passed on unchanged.
      pValue = pValue.toLowerCase(Locale.ENGLISH);
    }
    return new StringCriterion(MetadataField.FILE_EXTENSION, pValue);
  }

  public static Criterion dateRange(Date from, Date to) {
    // Each range helper is fixed to one field: dates to FILE_LAST_MODIFIED, doubles to DURATION,
    // integers to RATING and longs to BIT_RATE.
    return new DateRangeCriterion(MetadataField.FILE_LAST_MODIFIED, from, to);
  }

  public static Criterion doubleRange(Double from, Double to) {
    return new NumberRangeCriterion(MetadataField.DURATION, from, to);
  }

  public static Criterion integerRange(Integer from, Integer to) {
    return new NumberRangeCriterion(MetadataField.RATING, from, to);
  }

  public static Criterion byTag(CacheKey pValue) {
    Preconditions.checkNotNull(pValue);
    // Matches the tag's name in the BOOLEAN_TAGS field.
    return new StringCriterion(MetadataField.BOOLEAN_TAGS, pValue.getName());
  }

  public static Criterion byExactValue(String pValue) {
    Preconditions.checkNotNull(pValue);

    return new StringCriterion(MetadataField.TAGS, pValue);
  }

  public static Criterion notEmpty() {
    // Negated empty-field check on TAGS. Through toString it renders as NOT <field>:[* TO ""].
    return new EmptyFieldCriterion(MetadataField.TAGS).setNegated(true);
  }

  public static Criterion byExactString(String pValue) {
    Preconditions.checkNotNull(pValue);

    return new StringCriterion(MetadataField.TAGS, pValue);
  }

  public static Criterion longRange(Long from, Long to) {
    return new NumberRangeCriterion(MetadataField.BIT_RATE, from, to);
  }

  /**
   * Query based on the media type.
   */
  public static Criterion byMediaType(MediaType pType) {
    Preconditions.checkNotNull(pType);
    return new StringCriterion(MetadataField.CONTENT_TYPE, pType.toString());
  }

  public static Criterion byVideoCodec(VideoCodec pCodec) {
    Preconditions.checkNotNull(pCodec);
    return new StringCriterion(MetadataField.VIDEO_CODEC, pCodec.toString());
  }

  public static Criterion byAudioCodec(AudioCodec pCodec) {
    Preconditions.checkNotNull(pCodec);
    return new StringCriterion(MetadataField.AUDIO_CODEC, pCodec.toString());
  }

  public static Criterion byContainerFormat(ContainerFormat pFormat) {
    Preconditions.checkNotNull(pFormat);
    return new StringCriterion(MetadataField.CONTAINER_FORMAT, pFormat.toString());
  }

  public static Criterion byDisplayAspectRatio(AspectRatio pAspect) {
    Preconditions.checkNotNull(pAspect);
    return new StringCriterion(MetadataField.DISPLAY_ASPECT_RATIO, pAspect.toString());
  }

  public static Criterion byPixelAspectRatio(AspectRatio pAspect) {
    Preconditions.checkNotNull(pAspect);
    return new StringCriterion(MetadataField.PIXEL_ASPECT_RATIO, pAspect.toString());
  }

  public static Criterion intValue(int pValue) {
    // Exact numeric match on AUDIO_SAMPLE_RATE. The int is boxed to an Integer for
    // NumberCriterion.
    return new NumberCriterion(MetadataField.AUDIO_SAMPLE_RATE, pValue);
  }

  public static Criterion byAudioBitsPerSample(int pValue) {
    return new NumberCriterion(MetadataField.AUDIO_BITS_PER_SAMPLE, pValue);
  }

  public static Criterion byDisplayHeight(int pValue) {
    return new NumberCriterion(MetadataField.DISPLAY_HEIGHT, pValue);
  }

  public static Criterion byCategory(de.lanteno.content.MediaType pCategory) {
    return new StringCriterion(MetadataField.CONTENT_CATEGORY, pCategory.toString());
  }

  public static Criterion folderCriterion(String pVolumeId, Resource pFolder, boolean pIncludeSubFolders) {
    // Both parts must hold: MOUNT_POINT_ID equals the given id, and the mount-point-relative path
    // matches the folder.
    return and(byFolderPath(pVolumeId), new ParentFolderCriterion(pFolder, pIncludeSubFolders));
  }

  public static Criterion folderTreeCriterion(String pVolumeKey, Resource pFolder, boolean pIncludeSubFolders) {
    // Same shape on the volume fields: VOLUME_ID equals the key, and the volume-relative path
    // matches the folder.
    return and(byFolderTree(pVolumeKey), new FolderTreeCriterion(pFolder, pIncludeSubFolders));
  }

  public static Criterion folderCriterion(Folder pFolder) {
    try {
      FileSystemProvider provider = pFolder.resolve(FileSystemProvider.class);
      // This runs inside the try, so the caller sees its IllegalArgumentException wrapped in a
      // RuntimeException.
      Preconditions.checkArgument(provider != null, "folder criterion only works for a folder that has volume provider metadata: " + pFolder);
      // The volume root has an empty resource. It is found as the FOLDER entry of that volume with
      // an empty relative path and the provider's name.
      if(Resource.EMPTY.equals(pFolder.getResource())) {
        return and(byFolderTree(provider.getVolumeKey()), entryType(EntryType.FOLDER), new EmptyFieldCriterion(MetadataField.VOLUME_RELATIVE_PATH), byValue(provider.getName()));
      } else {
        // Any other folder is found by its name among the FOLDER entries directly in its parent,
        // without sub-folders.
        return and(entryType(EntryType.FOLDER), folderTreeCriterion(provider.getVolumeKey(), pFolder.getResource().getParent(), false), byValue(pFolder.getName()));
      }
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Criterion folderTreeCriterion(Folder pFolder, boolean pIncludeSubFolders) {
    try {
      return folderTreeCriterion(pFolder.resolve(FileSystemProvider.class).getVolumeKey(), pFolder.getResource(), pIncludeSubFolders);
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Criterion byFolderPath(String pVolumeId) {
    return new StringCriterion(MetadataField.MOUNT_POINT_ID, pVolumeId);
  }

  public static Criterion byFolderTree(String pVolumeId) {
    return new StringCriterion(MetadataField.VOLUME_ID, pVolumeId);
  }

  public static Criterion entryType(EntryType pType) {
    return new StringCriterion(MetadataField.ENTRY_TYPE, pType.name());
  }

  public static Criterion byKey(FileSystemProvider pProvider, Resource pResource) {
    // Matches the ID field against the key IndexEntry.keyOf builds, so the two must stay in step
    // with that format.
    return new StringCriterion(MetadataField.ID, IndexEntry.keyOf(pProvider, pResource));
  }

  public static Criterion byKey(String pVolumeKey, Resource pResource) {
    return new StringCriterion(MetadataField.ID, IndexEntry.keyOf(pVolumeKey, pResource));
  }

  public static Criterion byId(String pValue) {
    return new StringCriterion(MetadataField.ID, pValue);
  }

  public static Criterion byIdLowerCase(String pValue) {
    // Encodes the whole value with KeyEncoder before comparing it with the ID_LOWER_CASE field.
    return new StringCriterion(MetadataField.ID_LOWER_CASE, KeyEncoder.encode(pValue));
  }

  public static Criterion itemCriterion(RegularFile pItem) {
    try {
      return byKey(pItem.resolve(FileSystemProvider.class), pItem.getResource());
    }
    catch(Exception e) {
      throw new RuntimeException("error building item criterion", e);
    }
  }

  public static Criterion byItemKey(RegularFile pItem) {
    try {
      // Encodes the volume key and the resource separately and joins them with an unencoded ":",
      // following the keyOf layout.
      return new StringCriterion(MetadataField.ID_LOWER_CASE, KeyEncoder.encode(pItem.resolve(FileSystemProvider.class).getVolumeKey()) + ":" + KeyEncoder.encode(pItem.getResource().toString()));
    }
    catch(Exception e) {
      throw new RuntimeException("error building item criterion", e);
    }
  }

  public static Criterion byField(DynamicField pField, String pValue) {
    // Converts the dynamic field to its MetadataField. StringCriterion rejects it unless that
    // field's value type is String.
    return new StringCriterion(MetadataField.fromDynamicField(pField), pValue);
  }

  static Criterion and(Criterion... pCriteria) {
    // Package-private combinators. With a single criterion, the composite renders just that
    // criterion's text.
    return new CompositeCriterion(BooleanOperator.AND, pCriteria);
  }

  static Criterion or(Criterion... pCriteria) {
    return new CompositeCriterion(BooleanOperator.OR, pCriteria);
  }
}
