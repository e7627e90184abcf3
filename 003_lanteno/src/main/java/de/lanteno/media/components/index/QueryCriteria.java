/*
 * Builds Criterion objects whose toQuery strings are Solr query clauses, each naming a field
 * through a ColorSpace constant's fieldName. Private subclasses produce the clause shapes: one
 * escaped string value, a number, a numeric or date range with open ends written as *, a
 * missing-value range, and a path prefix with an optional wildcard. Factories pick the field and
 * build these, and all or any join several into an AND or OR clause. The folder and entry
 * factories look up the MediaProvider of the content object and rethrow any failure wrapped in a
 * RuntimeException.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.mm.ColorSpace;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.MimeType;
import de.lanteno.content.Path2;
import de.lanteno.base.TextUtils;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.MetadataField;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * A collection of
 * factory methods to define (query) criteria to search for items in the index.
 */
public class QueryCriteria
{

    /**
     * The anonymous criterion always yields *:*, the Solr query that matches every document.
     */
    public static Criterion matchAll()
    {
        return new Criterion()
        {
            @Override
            public String toQuery()
            {
                return "*:*";
            }
        };
    }

    public static Criterion byName(String itemName)
    {
        return new StringCriterion(ColorSpace.NAME, itemName);
    }

    /**
     * Lowercases with the English locale so the result does not depend on the default locale; a
     * null value is passed on unchanged.
     */
    public static Criterion byLowercaseValue(String fieldValue)
    {
        if (fieldValue != null)
        {
            fieldValue = fieldValue.toLowerCase(Locale.ENGLISH);
        }

        return new StringCriterion(ColorSpace.LOWERCASE_VALUE, fieldValue);
    }

    /**
     * Unlike the string and number criteria, the range criteria do not check the field's type;
     * either bound may be null for an open end, but both null throws IllegalArgumentException.
     */
    public static Criterion dateRange(ColorSpace field, Date lowerBound, Date upperBound)
    {
        return new DateRangeCriterion(field, lowerBound, upperBound);
    }

    public static Criterion doubleRange(Double lowerBound, Double upperBound)
    {
        return new NumberRangeCriterion(ColorSpace.DOUBLE_VALUE, lowerBound, upperBound);
    }

    public static Criterion integerRange(Integer lowerBound, Integer upperBound)
    {
        return new NumberRangeCriterion(ColorSpace.INTEGER_VALUE, lowerBound, upperBound);
    }

    /**
     * Matches on the id's getName value; a null id throws NullPointerException before any
     * criterion is built.
     */
    public static Criterion byIdOf(MediaItemId id)
    {
        Preconditions.checkNotNull(id);
        return new StringCriterion(ColorSpace.ID, id.getName());
    }

    public static Criterion byTag(String tag)
    {
        Preconditions.checkNotNull(tag);
        return new StringCriterion(ColorSpace.TAG, tag);
    }

    /**
     * Negates the missing-value range, so the clause reads NOT <tag field>:[* TO ""].
     */
    public static Criterion hasNoTag()
    {
        return new MissingValueCriterion(ColorSpace.TAG).negate(true);
    }

    /**
     * Uses the same TAG field as byTag, so a label and a tag with equal text give the same clause.
     */
    public static Criterion byLabel(String label)
    {
        Preconditions.checkNotNull(label);
        return new StringCriterion(ColorSpace.TAG, label);
    }

    public static Criterion longRange(Long lowerBound, Long upperBound)
    {
        return new NumberRangeCriterion(ColorSpace.LONG_VALUE, lowerBound, upperBound);
    }

    /**
     * This and the following typed factories reject null with NullPointerException and match the
     * value's toString in a fixed string field.
     */
    public static Criterion byHash(MimeType contentHash)
    {
        Preconditions.checkNotNull(contentHash);
        return new StringCriterion(ColorSpace.CONTENT_HASH, contentHash.toString());
    }

    public static Criterion byPermission(VideoCodec permission)
    {
        Preconditions.checkNotNull(permission);
        return new StringCriterion(ColorSpace.VIDEO_CODEC, permission.toString());
    }

    public static Criterion byFormat(AudioCodec audioCodec)
    {
        Preconditions.checkNotNull(audioCodec);
        return new StringCriterion(ColorSpace.AUDIO_CODEC, audioCodec.toString());
    }

    public static Criterion byKind(ContainerFormat kind)
    {
        Preconditions.checkNotNull(kind);
        return new StringCriterion(ColorSpace.CONTAINER_FORMAT, kind.toString());
    }

    public static Criterion byCodec(AspectRatio codec)
    {
        Preconditions.checkNotNull(codec);
        return new StringCriterion(ColorSpace.CODEC_ASPECT_RATIO, codec.toString());
    }

    public static Criterion byContainer(AspectRatio container)
    {
        Preconditions.checkNotNull(container);
        return new StringCriterion(ColorSpace.CONTAINER_ASPECT_RATIO, container.toString());
    }

    /**
     * The int is autoboxed and written as is, e.g. byMinSize(10) gives <field>:10.
     */
    public static Criterion byMinSize(int minSize)
    {
        return new NumberCriterion(ColorSpace.MIN_SIZE, minSize);
    }

    public static Criterion byMaxSize(int maxSize)
    {
        return new NumberCriterion(ColorSpace.MAX_SIZE, maxSize);
    }

    public static Criterion byCount(int count)
    {
        return new NumberCriterion(ColorSpace.COUNT, count);
    }

    /**
     * category is not null-checked here, so a null throws NullPointerException from toString.
     */
    public static Criterion byStatus(MimeType.Category category)
    {
        return new StringCriterion(ColorSpace.CATEGORY, category.toString());
    }

    /**
     * ANDs a VOLUME_ID match with a PARENT_PATH prefix match; with indirectDescendants the path
     * clause ends in *, so deeper paths match too.
     */
    public static Criterion byParentPath(String volumeName, Path2 parentPath, boolean indirectDescendants)
    {
        return all(byVolumeId(volumeName), new ParentPathCriterion(parentPath, indirectDescendants));
    }

    /**
     * Unlike byParentPath it matches volumeName against FOLDER_ID and the path against
     * DESCENDANT_PATH; rootIncluded becomes the path criterion's recursive flag, which decides
     * whether a trailing * is added.
     */
    public static Criterion byPathTree(String volumeName, Path2 parentPath, boolean rootIncluded)
    {
        return all(byFolderId(volumeName), new DescendantPathCriterion(parentPath, rootIncluded));
    }

    public static Criterion byFolder(Folder folder)
    {
        try
        {
            MediaProvider mediaProvider = folder.lookup(MediaProvider.class);
            // The IllegalArgumentException from this check is caught below and rethrown wrapped in
            // a RuntimeException.
            Preconditions.checkArgument(
                mediaProvider != null,
                "folder criterion only works for a folder that has volume provider metadata: " + folder);

            // For the root the clause requires FOLDER kind and missing DESCENDANT_PATH and NAME
            // values instead of a path and name match.
            if (Path2.ROOT.equals(folder.getPath()))
            {
                return all(
                    byFolderId(mediaProvider.getDisplayName()),
                    byItemKind(EntryType.FOLDER),
                    new MissingValueCriterion(ColorSpace.DESCENDANT_PATH),
                    new MissingValueCriterion(ColorSpace.NAME));
            }
            else
            {
                // Other folders match by their parent path, with no trailing wildcard, plus their
                // exact name.
                return all(
                    byItemKind(EntryType.FOLDER),
                    byPathTree(mediaProvider.getDisplayName(), folder.getPath().getParent(), false),
                    byName(folder.getName()));
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Criterion byFolderTree(Folder folder, boolean indirectDescendants)
    {
        try
        {
            // The provider is not null-checked here; a missing one surfaces as an exception that
            // the catch below wraps.
            MediaProvider mediaProvider = folder.lookup(MediaProvider.class);
            return
                byPathTree(mediaProvider.getDisplayName(), folder.getPath(), indirectDescendants);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Criterion byVolumeId(String volumeId)
    {
        return new StringCriterion(ColorSpace.VOLUME_ID, volumeId);
    }

    public static Criterion byFolderId(String folderId)
    {
        return new StringCriterion(ColorSpace.FOLDER_ID, folderId);
    }

    /**
     * Matches a precomputed path key in LOCATION; byVolumeLocation and byLocation derive such keys
     * through LocationKeys instead.
     */
    public static Criterion byRawPath(String pathKey)
    {
        return new StringCriterion(ColorSpace.LOCATION, pathKey);
    }

    public static Criterion byFileName(String fileName)
    {
        return new StringCriterion(ColorSpace.LOWERCASE_PATH, Strings2.lowercase(fileName));
    }

    public static Criterion byVolumeLocation(MediaProvider mediaProvider, Path2 path)
    {
        return new StringCriterion(ColorSpace.LOCATION, LocationKeys.forProvider(mediaProvider, path));
    }

    public static Criterion byLocation(String volumeName, Path2 path)
    {
        return new StringCriterion(ColorSpace.LOCATION, LocationKeys.forVolume(volumeName, path));
    }

    public static Criterion byItem(Entry entry)
    {
        try
        {
            // Gives the same LOCATION clause as byVolumeLocation, using the entry's own provider
            // and path.
            return byVolumeLocation(entry.lookup(MediaProvider.class), entry.getPath());
        }
        catch(Exception e)
        {
            throw new RuntimeException("error building item criterion", e);
        }
    }

    public static Criterion byItemPath(Entry entry)
    {
        try
        {
            MediaProvider mediaProvider = entry.lookup(MediaProvider.class);
            // The value is the provider display name and the entry path, each passed through
            // Strings2.lowercase and joined by a colon, matched in LOWERCASE_PATH like byFileName.
            return new StringCriterion(ColorSpace.LOWERCASE_PATH,
                Strings2.lowercase(mediaProvider.getDisplayName()) + ":" + Strings2.lowercase(entry.getPath().toString()));
        }
        catch(Exception e)
        {
            throw new RuntimeException("error building item criterion", e);
        }
    }

    public static Criterion byField(MetadataField field, String fieldValue)
    {
        // ColorSpace.forField picks the field; the StringCriterion constructor then rejects it
        // unless its type is String.
        return new StringCriterion(ColorSpace.forField(field), fieldValue);
    }

    public static Criterion byItemKind(EntryType itemKind)
    {
        // Uses the enum constant's name, e.g. EntryType.FOLDER gives FOLDER.
        return new StringCriterion(ColorSpace.ITEM_KIND, itemKind.name());
    }

    static Criterion all(Criterion... criteria)
    {
        // The array is copied into the composite's list, so later changes to the array do not
        // affect the criterion.
        return new CompositeCriterion(CompositeCriterion.Operator.AND, criteria);
    }

    static Criterion any(Criterion... criteria)
    {
        return new CompositeCriterion(CompositeCriterion.Operator.OR, criteria);
    }

    private static class StringCriterion extends Criterion
    {

        private final String value;

        private final ColorSpace field;

        StringCriterion(ColorSpace field, String value)
        {
            // Checking here makes a wrong field fail when the factory is called, not later when
            // the query is built.
            Preconditions.checkArgument(
                String.class.equals(field.fieldType()),
                field.fieldName() + " is not a string field");
            this.field = field;
            this.value = value;
        }

        @Override
        public String toQuery()
        {
            // Escaping turns Solr special characters in the value into literals, so a colon inside
            // the value stays part of the term.
            return field.fieldName() + ":" + ClientUtils.escapeQueryChars(value);
        }
    }

    private static class NumberCriterion extends Criterion
    {

        private final Number value;

        private final ColorSpace field;

        NumberCriterion(ColorSpace field, Number value)
        {
            // isAssignableFrom accepts Number itself and any subtype such as Integer or Long.
            Preconditions.checkArgument(
                Number.class.isAssignableFrom(field.fieldType()),
                field.fieldName() + " is not a number field");
            this.field = field;
            this.value = value;
        }

        @Override
        public String toQuery()
        {
            return field.fieldName() + ":" + value;
        }
    }

    private static class NumberRangeCriterion extends Criterion
    {
        private final ColorSpace field;

        private final Number from, to;

        NumberRangeCriterion(ColorSpace field, Number from, Number to)
        {
            Preconditions.checkNotNull(field);
            // Rejects a range open on both ends; integerRange(1, null) gives <field>:[1 TO *].
            Preconditions.checkArgument(
                from != null || to != null,
                "from and to cannot both be null");
            this.field = field;
            this.from = from;
            this.to = to;
        }

        @Override
        public String toQuery()
        {
            return field.fieldName() + ":" + "[" + formatNumber(from) + " TO " + formatNumber(to) + "]";
        }

        private String formatNumber(Number number)
        {
            // null becomes * so that end of the range stays open.
            return number != null ? number.toString() : "*";
        }
    }

    private static class DateRangeCriterion extends Criterion
    {

        private final ColorSpace field;

        private final Date from, to;

        DateRangeCriterion(ColorSpace field, Date from, Date to)
        {
            Preconditions.checkNotNull(field);
            Preconditions.checkArgument(
                from != null || to != null,
                "from and to cannot both be null");
            this.field = field;
            this.from = from;
            this.to = to;
        }

        @Override
        public String toQuery()
        {
            return field.fieldName() + ":" + "[" + formatDate(from) + " TO " + formatDate(to) + "]";
        }

        /**
         * Formats in UTC with ISO_DATE_TIME, so new Date(0) gives 1970-01-01T00:00:00Z and
         * fractional seconds appear only when non-zero; null becomes *.
         */
        private synchronized static String formatDate(Date date)
        {
            if (date == null)
            {
                return "*";
            }

            return Instant.ofEpochMilli(date.getTime())
                .atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_DATE_TIME);
        }
    }

    private static class MissingValueCriterion extends Criterion
    {

        private final ColorSpace field;

        MissingValueCriterion(ColorSpace field)
        {
            Preconditions.checkNotNull(field);
            this.field = field;
        }

        @Override
        public String toQuery()
        {
            // Writes <field>:[* TO ""], a range from an open start up to the empty string;
            // hasNoTag negates it.
            return field.fieldName() + ":" + "[*" + " TO " + "\"\"" + "]";
        }
    }

    private abstract static class PathCriterion extends Criterion
    {
        private final Path2 path;

        private final boolean recursive;

        private final ColorSpace field;

        PathCriterion(ColorSpace field, Path2 path, boolean recursive)
        {
            Preconditions.checkNotNull(field);
            Preconditions.checkNotNull(path);
            this.field = field;
            this.path = path;
            this.recursive = recursive;
        }

        @Override
        public String toQuery()
        {
            // The slash is appended before escaping, so /a and /a/ give the same clause, and the *
            // is added after escaping so it stays a wildcard instead of a literal asterisk.
            return field.fieldName() + ":"
                + ClientUtils.escapeQueryChars(TextUtils.appendIfMissing(path.toString(), "/"))
                + (recursive ? "*" : "");
        }
    }

    private static class DescendantPathCriterion extends PathCriterion
    {
        private DescendantPathCriterion(Path2 path, boolean recursive)
        {
            super(ColorSpace.DESCENDANT_PATH, path, recursive);
        }
    }

    private static class ParentPathCriterion extends PathCriterion
    {
        private ParentPathCriterion(Path2 path, boolean recursive)
        {
            super(ColorSpace.PARENT_PATH, path, recursive);
        }
    }

    private static class CompositeCriterion extends Criterion
    {
        private enum Operator
        {
            AND, OR
        }

        private final List<Criterion> criteria = new ArrayList<>();

        private final Operator operator;

        private CompositeCriterion(Operator operator, Criterion... criteria)
        {
            this.operator = operator;
            this.criteria.addAll(Arrays.asList(criteria));
        }

        @Override
        public String toQuery()
        {
            // Joins the parts with the operator name, e.g. an AND of x and an OR of y and z gives
            // x AND (y OR z); the parentheses keep the nested operator grouped, and each part is
            // rendered through toString, so a negated part keeps its NOT prefix.
            return Joiner.on(" " + operator + " ").join(Iterables.transform(
                criteria,
                new Function<Object, Object>()
                {
                    @Override
                    public Object apply(Object input)
                    {
                        // nested composites are wrapped in parentheses
                        return input instanceof CompositeCriterion
                            ? "(" + input.toString() + ")"
                            : input;
                    }
                }));
        }
    }
}
