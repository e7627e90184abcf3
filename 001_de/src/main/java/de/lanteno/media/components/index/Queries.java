/*
 * Static factory for the Criterion objects used to search the index. Each method wraps a value in
 * a StringQuery, a NumberQuery, a range query or a path query on one fixed MetadataField. and and
 * or combine criteria into CompositeCriterion trees. The folder methods build on one another, and
 * forFolder and forItemPath together feed forFolderAndDescendants.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.components.metadata.FieldSpec;
import de.lanteno.media.components.metadata.MediaItemId;

import java.util.Date;

public class Queries {
    public static Criterion matchAll() {
        return new MatchAllQuery();
    }
    
    /**
     * Exact match on the name field; forFolder uses it to match a folder's own name.
     */
    public static Criterion byMountPoint(String name) {
        return new StringQuery(MetadataField.name, name);
    }
    
    /**
     * Matches the IdEncoder form of the value against the fileExtension field, so stored values
     * must be encoded the same way to match.
     */
    public static Criterion byNameIgnoreCase(String name) {
        return new StringQuery(MetadataField.fileExtension, IdEncoder.encode(name));
    }

    /**
     * Range on fileLastModified; either bound may be null for an open end, but not both.
     */
    public static Criterion dateRange(Date from, Date to) {
        return new DateRangeQuery(MetadataField.fileLastModified, from, to);
    }

    /**
     * Range on duration; the rating and bitRate ranges below follow the same null rules.
     */
    public static Criterion doubleRange(Double from, Double to) {
        return new NumberRangeQuery(MetadataField.duration, from, to);
    }

    public static Criterion integerRange(Integer from, Integer to) {
        return new NumberRangeQuery(MetadataField.rating, from, to);
    }
    
    /**
     * Matches the item id's raw value against booleanTags; a null id throws NullPointerException.
     */
    public static Criterion byKey(MediaItemId itemId) {
        Preconditions.checkNotNull(itemId);
        return new StringQuery(MetadataField.booleanTags, itemId.getValue());
    }
    
    /**
     * Matches markerTypes, the same field that byMediaKind and missingMediaType use.
     */
    public static Criterion byMediaType(String mediaTypeIdentifier) {
        Preconditions.checkNotNull(mediaTypeIdentifier);
        return new StringQuery(MetadataField.markerTypes, mediaTypeIdentifier);
    }

    /**
     * Negated existence test that matches entries with no markerTypes value.
     */
    public static Criterion missingMediaType() {
        return new FieldExistsQuery(MetadataField.markerTypes).negate(true);
    }

    /**
     * Range from "*" up to the empty string, so only the empty value matches.
     */
    private static Criterion emptyValue(MetadataField field) {
        return new Criterion() {
            @Override
            public String toQuery() {
                return field.getFieldName() + ":[* TO \"\"]";
            }
        };
    }

    /**
     * Uses the same field and form as byMediaType, so both give equal clauses for equal strings.
     */
    public static Criterion byMediaKind(String kindIdentifier) {
        Preconditions.checkNotNull(kindIdentifier);
        return new StringQuery(MetadataField.markerTypes, kindIdentifier);
    }

    public static Criterion longRange(Long from, Long to) {
        return new NumberRangeQuery(MetadataField.bitRate, from, to);
    }

    /**
     * Matches the identifier's toString against contentType.
     */
    public static Criterion byIdentifier(ContentType2 id) {
        Preconditions.checkNotNull(id);
        return new StringQuery(MetadataField.contentType, id.toString());
    }

    /**
     * The FieldSpec decides the field; StringQuery throws if that field is not string-typed.
     */
    public static Criterion byField(FieldSpec fieldSpec, String value) {
        return new StringQuery(MetadataField.fromDynamicField(fieldSpec), value);
    }

    /**
     * Matches the ID field against the key that DocumentMapper.keyOf builds from the file's
     * VolumeProvider and path; any failure is wrapped in a RuntimeException.
     */
    public static Criterion byItem(RegularFile file) {
        try {
            return byVolumeLocation(file.adaptTo(VolumeProvider.class), file.getPath());            
        } catch (Exception e) {
            throw new RuntimeException("error building item criterion", e);
        }
    }
    
    public static Criterion byItemKey(RegularFile file) {
        try {
            // Builds "<encoded volume id>:<encoded path>" and matches it against idLowerCase; each
            // part is encoded on its own before the colon joins them.
            return new StringQuery(MetadataField.idLowerCase, IdEncoder.encode(file.adaptTo(VolumeProvider.class).getId()) + ":" + IdEncoder.encode(file.getPath().toString())); 
        } catch (Exception e) {
            throw new RuntimeException("error building item criterion", e);
        }
    }

    /**
     * This and the two aspect ratio methods below match a value's toString against
     * containerFormat, displayAspectRatio and pixelAspectRatio respectively.
     */
    public static Criterion byMediaClass(ContainerFormat mediaClass) {
        Preconditions.checkNotNull(mediaClass);
        return new StringQuery(MetadataField.containerFormat, mediaClass.toString());
    }
    
    public static Criterion byCategory(AspectRatio ratio) {
        Preconditions.checkNotNull(ratio);
        return new StringQuery(MetadataField.displayAspectRatio, ratio.toString());
    }

    public static Criterion bySubcategory(AspectRatio ratio) {
        Preconditions.checkNotNull(ratio);
        return new StringQuery(MetadataField.pixelAspectRatio, ratio.toString());
    }
    
    /**
     * Exact numeric matches: byPageCount targets audioSampleRate, byDuration targets
     * audioBitsPerSample and byRating targets displayHeight, and NumberQuery checks that each one
     * is a number field.
     */
    public static Criterion byPageCount(int pageCount) {
        return  new NumberQuery(MetadataField.audioSampleRate, pageCount);
    }

    public static Criterion byDuration(int duration) {
        return new NumberQuery(MetadataField.audioBitsPerSample, duration);
    }
    
    public static Criterion byRating(int rating) {
        return new NumberQuery(MetadataField.displayHeight, rating);
    }
    
    /**
     * Matches the MediaType's toString against contentCategory.
     */
    public static Criterion byFolderPath(MediaType contentKind) {
        return new StringQuery(MetadataField.contentCategory, contentKind.toString());
    }
    
    /**
     * ANDs a mountPointID match on volumeId with a mountPointRelativePath match on the folder
     * path; recursive adds a trailing wildcard.
     */
    public static Criterion inFolder(String volumeId, FsPath folderPath, boolean recursive) {
        return Queries.and(byVolumePath(volumeId), new ParentPathQuery(folderPath, recursive));
    }

    /**
     * ANDs a volumeID match with an exact volumeRelativePath match. Because an entry's
     * volumeRelativePath is its parent path, this selects the folder's children; the flag only
     * adds a trailing *, which also matches longer paths.
     */
    public static Criterion inFolderTree(String mountPointId, FsPath folderPath, boolean includeFolderItself) {
        return Queries.and(byMountPointPath(mountPointId), new ExactPathQuery(folderPath, includeFolderItself));
    }
    
    public static Criterion forFolder(Folder folder) {
        try {
            VolumeProvider volume = folder.adaptTo(VolumeProvider.class);
            // A null provider fails here, and like any exception in this method it is rethrown
            // wrapped in a RuntimeException.
            Preconditions.checkArgument(volume != null, "folder criterion only works for a folder that has volume provider metadata: " + folder);
            if (FsPath.ROOT.equals(folder.getPath())) {
                // the root folder has no parent, so it is matched by its volume and its empty path and name
                return Queries.and(byMountPointPath(volume.getId()), Queries.byItemType(EntryType.FOLDER), emptyValue(MetadataField.volumeRelativePath), emptyValue(MetadataField.name));
            } else {
                // A non-root folder's record has its parent's path as volumeRelativePath and its
                // own name in name, so parent path plus name identifies it; for a folder at a/b
                // the clause asks for parent a and name b.
                return Queries.and(Queries.byItemType(EntryType.FOLDER), Queries.inFolderTree(volume.getId(), folder.getPath().getParent(), false), byMountPoint(folder.getName()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static Criterion forItemPath(Folder folder, boolean recursive) {
        try {
            // Without recursion this matches the folder's direct children; with recursion it
            // matches entries whose parent path starts with the folder path.
            return Queries.inFolderTree(folder.adaptTo(VolumeProvider.class).getId(), folder.getPath(), recursive);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches the folder's own record and every entry below it.
     */
    static Criterion forFolderAndDescendants(Folder folder) {
        // forFolder is needed as well because the folder's own record stores its parent's path, so
        // the path clause alone would miss it.
        return or(forItemPath(folder, true), forFolder(folder));
    }

    /**
     * Exact match on mountPointID; inFolder passes a volume id here.
     */
    public static Criterion byVolumePath(String volumePath) {
        return new StringQuery(MetadataField.mountPointID, volumePath);
    }

    /**
     * Exact match on volumeID; inFolderTree and the root case of forFolder pass a volume id here.
     */
    public static Criterion byMountPointPath(String mountPointPath) {
        return new StringQuery(MetadataField.volumeID, mountPointPath);
    }
    
    /**
     * Uses the enum constant's name, so renaming a constant changes which entries match.
     */
    public static Criterion byItemType(EntryType itemType) {
        return new StringQuery(MetadataField.entryType, itemType.name());
    }
    
    /**
     * The ID field holds DocumentMapper keys. byLocation builds such a key from a volume id
     * string, and byLocationString takes a ready-made key.
     */
    public static Criterion byVolumeLocation(VolumeProvider volume, FsPath location) {
        return new StringQuery(MetadataField.ID, DocumentMapper.keyOf(volume, location));
    }

    public static Criterion byLocation(String volumeId, FsPath location) {
        return new StringQuery(MetadataField.ID, DocumentMapper.joinKey(volumeId, location));
    }

    public static Criterion byLocationString(String locationId) {
        return new StringQuery(MetadataField.ID, locationId);
    }

    /**
     * Encodes the whole id in one piece, unlike byItemKey, which encodes its two parts separately.
     */
    public static Criterion byItemId(String locationId) {
        return new StringQuery(MetadataField.idLowerCase, IdEncoder.encode(locationId));
    }    
    
    /**
     * This and byFormat match a codec's toString against videoCodec and audioCodec.
     */
    public static Criterion byFileType(VideoCodec codec) {
        return new StringQuery(MetadataField.videoCodec, codec.toString());
    }

    public static Criterion byFormat(StreamCodec format) {
        return new StringQuery(MetadataField.audioCodec, format.toString());
    }

    /**
     * Wraps the clauses in one CompositeCriterion with AND; or does the same with OR.
     */
    static Criterion and(Criterion... queries) {
        return new CompositeCriterion(BooleanOperator.AND, queries);
    }

    static Criterion or(Criterion... clauses) {
        return new CompositeCriterion(BooleanOperator.OR, clauses);
    }

}
