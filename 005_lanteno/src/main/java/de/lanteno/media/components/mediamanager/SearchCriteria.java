/*
 * Static factory for search criteria: each method picks a SearchField and wraps a value in the
 * matching criterion type, and all/any combine criteria with AND or OR into a CompoundCriterion.
 * String values go to StringFieldCriterion, numbers to NumberFieldCriterion and bounds to the
 * range criteria. Folder lookups combine a volume field with a path criterion. Methods that read
 * MediaProvider metadata from content objects wrap any exception, including their own argument
 * checks, in RuntimeException.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Kind;
import de.lanteno.media.av.Label;
import de.lanteno.media.av.Owner;
import de.lanteno.media.av.Tag;
import de.lanteno.media.components.index.IndexField;
import de.lanteno.media.components.cache.ItemId;
import de.lanteno.storage.ClientContext;
import de.lanteno.storage.Digest;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;

import java.util.Date;
import java.util.Locale;

public class SearchCriteria {
    public static Criterion matchAll() {
        return new MatchAllCriterion();
    }

    public static Criterion byName( String name ) {
        return new StringFieldCriterion( SearchField.NAME, name );
    }

    public static Criterion byKeyword( String keyword ) {
        if ( keyword != null ) {
            keyword = keyword.toLowerCase(Locale.ENGLISH);
        }
        return new StringFieldCriterion( SearchField.KEYWORD, keyword );
    }

    public static Criterion dateRange( SearchField field, Date from, Date to ) {
        return new DateRangeCriterion( field, from, to );
    }

    public static Criterion doubleRange( Double from, Double to ) {
        return new NumberRangeCriterion( SearchField.DOUBLE_VALUE, from, to );
    }

    public static Criterion integerRange( Integer from, Integer to ) {
        return new NumberRangeCriterion( SearchField.INTEGER_VALUE, from, to );
    }

    public static Criterion byIdentifier( ItemId itemId ) {
        Preconditions.checkNotNull( itemId );
        // Matches the item id's key string, not the ItemId object.
        return new StringFieldCriterion( SearchField.ITEM_ID, itemId.getKey() );
    }

    public static Criterion byKey( String key ) {
        Preconditions.checkNotNull( key );
        return new StringFieldCriterion( SearchField.KEY, key );
    }

    public static Criterion withoutKey() {
        return new MissingFieldCriterion( SearchField.KEY ).negate( true );
    }

    public static Criterion byExactKey( String key ) {
        Preconditions.checkNotNull( key );
        return new StringFieldCriterion( SearchField.KEY, key );
    }

    public static Criterion longRange( Long from, Long to ) {
        return new NumberRangeCriterion( SearchField.LONG_VALUE, from, to );
    }

    public static Criterion byPath( Digest pathDigest ) {
        Preconditions.checkNotNull( pathDigest );
        return new StringFieldCriterion( SearchField.PATH_DIGEST, pathDigest.toString() );
    }

    public static Criterion byOwner( Owner owner ) {
        Preconditions.checkNotNull( owner );
        return new StringFieldCriterion( SearchField.OWNER, owner.toString() );
    }

    public static Criterion byKind( Kind kind ) {
        Preconditions.checkNotNull( kind );
        return new StringFieldCriterion( SearchField.KIND, kind.toString() );
    }

    public static Criterion byLabel( Label label ) {
        Preconditions.checkNotNull( label );
        return new StringFieldCriterion( SearchField.LABEL, label.toString() );
    }

    public static Criterion byTag( Tag tag ) {
        Preconditions.checkNotNull( tag );
        return new StringFieldCriterion( SearchField.TAG, tag.toString() );
    }

    public static Criterion byCategory( Tag category ) {
        Preconditions.checkNotNull( category );
        return new StringFieldCriterion( SearchField.CATEGORY, category.toString() );
    }

    public static Criterion byNumber( int number ) {
        // The int is boxed to Integer, which NumberFieldCriterion accepts when the field's type is
        // a Number.
        return new NumberFieldCriterion( SearchField.NUMBER, number );
    }

    public static Criterion byCount( int count ) {
        return new NumberFieldCriterion( SearchField.COUNT, count );
    }

    public static Criterion byLevel( int level ) {
        return new NumberFieldCriterion( SearchField.LEVEL, level );
    }

    public static Criterion byOwnerName( ClientContext clientContext ) {
        // Uses the client context's toString as the value, so a null context throws
        // NullPointerException.
        return new StringFieldCriterion( SearchField.CLIENT_CONTEXT, clientContext.toString() );
    }

    public static Criterion inExactPath( String volumeName, FsPath directory, boolean recursive ) {
        // Combines a PARENT_PATH match on the volume name with an IN_FOLDER_PATH match on the
        // directory.
        return all( byParentPath( volumeName ), new InFolderCriterion( directory, recursive ) );
    }

    public static Criterion inFolder( String volumeName, FsPath folder, boolean recursive ) {
        // Combines a DIRECTORY match on the volume name with an EXACT_FOLDER_PATH match on the
        // folder.
        return all( byDirectory( volumeName ), new ExactFolderCriterion( folder, recursive ) );
    }

    public static Criterion forFolder( Folder folder ) {
        try {
            MediaProvider volumeProvider = folder.getMetaData( MediaProvider.class );
            // This check sits inside the try, so a missing provider surfaces as a RuntimeException
            // wrapping the IllegalArgumentException, not as the IllegalArgumentException itself.
            Preconditions.checkArgument( volumeProvider != null, "folder criterion only works for a folder that has volume provider metadata: " + folder );
            // The root folder is matched by volume, FOLDER type and the absence of both
            // EXACT_FOLDER_PATH and NAME, since it has no parent path to match.
            if ( FsPath.ROOT.equals( folder.getFilePath() ) ) {
                return all(
                    byDirectory( volumeProvider.getVolumeName() ),
                    byItemType( ItemType.FOLDER ),
                    new MissingFieldCriterion( SearchField.EXACT_FOLDER_PATH ),
                    new MissingFieldCriterion( SearchField.NAME )
                );
            }
            else {
                // Other folders are matched as a FOLDER entry directly inside the parent path,
                // non-recursively, narrowed by the folder's item id; for /a/b that means parent /a
                // plus the item id of b.
                return all( byItemType( ItemType.FOLDER ), inFolder( volumeProvider.getVolumeName(), folder.getFilePath().getParent(), false ), byIdentifier( folder.getItemId() ) );
            }
        }
        catch ( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    public static Criterion forFolderRecursive( Folder folder, boolean recursive ) {
        try {
            final MediaProvider volumeProvider = folder.getMetaData( MediaProvider.class );
            // Unlike forFolder there is no provider check here; a missing provider throws
            // NullPointerException, which is wrapped in RuntimeException.
            return inFolder( volumeProvider.getVolumeName(), folder.getFilePath(), recursive );
        }
        catch ( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    public static Criterion byParentPath( String parentPath ) {
        return new StringFieldCriterion( SearchField.PARENT_PATH, parentPath );
    }

    public static Criterion byDirectory( String directory ) {
        return new StringFieldCriterion( SearchField.DIRECTORY, directory );
    }

    public static Criterion byItemType( ItemType itemType ) {
        // Uses the enum constant's name(), so renaming an ItemType constant changes what is
        // matched.
        return new StringFieldCriterion( SearchField.ITEM_TYPE, itemType.name() );
    }

    public static Criterion byVolumePath( MediaProvider volumeProvider, FsPath filePath ) {
        // VolumePathFormatter combines the volume and path into one VOLUME_PATH value; byLocation
        // and byFullPath target the same field.
        return new StringFieldCriterion( SearchField.VOLUME_PATH, VolumePathFormatter.format( volumeProvider, filePath ) );
    }

    public static Criterion byLocation( String volumeName, FsPath location ) {
        return new StringFieldCriterion( SearchField.VOLUME_PATH, VolumePathFormatter.format( volumeName, location ) );
    }

    public static Criterion byFullPath( String fullPath ) {
        return new StringFieldCriterion( SearchField.VOLUME_PATH, fullPath );
    }

    public static Criterion byHash( String contentHash ) {
        // The hash passes through ValueFormatter before matching, like the parts of
        // byItemLocation.
        return new StringFieldCriterion( SearchField.HASH, ValueFormatter.format( contentHash ) );
    }

    public static Criterion byItem( RegularFile mediaItem ) {
        try {
            return byVolumePath( mediaItem.getMetaData( MediaProvider.class ), mediaItem.getFilePath() );
        }
        catch ( Exception e ) {
            throw new RuntimeException( "error building item criterion", e );
        }
    }

    public static Criterion byItemLocation( RegularFile mediaItem ) {
        try {
            // Searches the HASH field with the formatted volume name and the formatted path joined
            // by a colon, not with a content hash.
            return new StringFieldCriterion( SearchField.HASH, ValueFormatter.format( mediaItem.getMetaData( MediaProvider.class ).getVolumeName() ) + ":" + ValueFormatter.format( mediaItem.getFilePath().toString() ) );
        }
        catch ( Exception e ) {
            throw new RuntimeException( "error building item criterion", e );
        }
    }

    public static Criterion byField( IndexField field, String value ) {
        // SearchField.forField maps the index field, and StringFieldCriterion then rejects it
        // unless that field is string-typed.
        return new StringFieldCriterion( SearchField.forField( field ), value );
    }

    static Criterion all( Criterion... criteria ) {
        // Package-private combinators; the criteria are passed in the given order to
        // CompoundCriterion.
        return new CompoundCriterion( Operator.AND, criteria );
    }

    static Criterion any( Criterion... criteria ) {
        return new CompoundCriterion( Operator.OR, criteria );
    }
}
