/*
 * Converts between index records and flat key-value maps, and resolves records back to entries in
 * a provider's file system. toRecord first reads the shared location, access and timestamp keys
 * and collects every key that matches the dynamic-field pattern. It then branches on the stored
 * entry type: ITEM fills the media-item fields, and every other type fills the folder indexing
 * fields. toMap writes the same keys in the other direction, turning enums, codecs, formats and
 * rational times into strings and sets, which the private parse helpers turn back into objects.
 * The key helpers build record identifiers from a volume name and a path. All members are static,
 * and the class holds no state apart from its logger.
 */
package de.lanteno.media.components.index;

import static de.lanteno.media.components.mm.ColorSpace.*;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.MimeType;
import de.lanteno.content.Path2;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaRecordMapper {

    private static final Logger LOG = LoggerFactory.getLogger(MediaRecordMapper.class);

    /**
     * Finds the provider by the item's volume id and delegates to the provider overload, so when
     * no provider comes back (null) the result is null.
     */
    public static Entry entryOf(MediaItem indexItem, VolumeProviderService volumeProviderService) {
        MediaProvider provider = volumeProviderService.findVolumeById(indexItem.getVolumeId());
        return entryOf(indexItem, provider);
    }

    public static Entry entryOf(MediaItem indexItem, MediaProvider provider) {
        if (provider == null) {
            return null;
        }
        // Resolves from the file-system root using the same volume-relative path and name pair
        // that MediaRecord.getPath combines.
        return provider.getFileSystem().getRoot().resolveFile(indexItem.getVolumeRelativePath(), indexItem.getName());
    }

    public static Folder folderOf(FolderIndexingInfo indexFolder, MediaProvider provider) {
        if (provider == null) {
            return null;
        }
        // A null or empty volume-relative path marks the volume root, matching
        // MediaRecord.getPath, which returns Path2.ROOT in that case; resolveFolder is used only
        // when there is a relative path to resolve.
        boolean isVolumeRoot = Strings.isNullOrEmpty(indexFolder.getVolumeRelativePath());
        return isVolumeRoot
                ? provider.getFileSystem().getRoot()
                : provider.getFileSystem().getRoot().resolveFolder(indexFolder.getVolumeRelativePath(), indexFolder.getName());
    }

    /**
     * A plain cast of toRecord's result. A null map gives null, and a map whose TYPE is not ITEM
     * yields a FolderIndexingInfo, so the cast throws ClassCastException.
     */
    public static MediaItem toMediaItem(Map<String, Object> indexEntryMap) {
        return (MediaItem) toRecord(indexEntryMap);
    }

    /**
     * The reverse cast: a map stored with TYPE ITEM builds a MediaItem and fails here with
     * ClassCastException.
     */
    public static FolderIndexingInfo toFolderInfo(Map<String, Object> indexEntryMap) {
        return (FolderIndexingInfo) toRecord(indexEntryMap);
    }

    /**
     * Rebuilds a record from an index map. TYPE must be present and name an EntryType; otherwise
     * valueOf throws, with NullPointerException when the key is missing. ITEM builds a MediaItem
     * and every other kind builds a FolderIndexingInfo.
     */
    static MediaRecord toRecord(Map<String, Object> indexItemMap) {
        // Only a null map is let through as null; an empty map still throws at the TYPE lookup
        // below.
        if (indexItemMap == null) {
            return null;
        }

        EntryType kind = EntryType.valueOf((String) indexItemMap.get(TYPE.getKey()));
        String itemName = (String) indexItemMap.get(MOUNT_POINT_ID.getKey());
        String mountPointId = (String) indexItemMap.get(MOUNT_POINT_RELATIVE_PATH.getKey());
        String mountPointRelPath = (String) indexItemMap.get(VOLUME_ID.getKey());
        String volumeId = (String) indexItemMap.get(VOLUME_RELATIVE_PATH.getKey());
        String volumeRelPath = (String) indexItemMap.get(NAME.getKey());
        // Boolean.TRUE.equals turns a missing key, or any value that is not a Boolean, into false,
        // so absent flags read back as false instead of failing an unboxing cast.
        boolean readable = Boolean.TRUE.equals(indexItemMap.get(READABLE.getKey()));
        boolean writable = Boolean.TRUE.equals(indexItemMap.get(WRITABLE.getKey()));
        Date fileLastModified = (Date) indexItemMap.get(FILE_LAST_MODIFIED.getKey());
        Date fileCreated = (Date) indexItemMap.get(FILE_CREATED.getKey());
        Date fileDataLastIndexed = (Date) indexItemMap.get(FILE_DATA_LAST_INDEXED.getKey());
        // Every key that matches isDynamicKey is copied unchanged into a fresh map. Records built
        // here therefore always get a non-null, possibly empty dynamic-field map, which
        // MediaRecord.getFieldValue then searches by key.
        Map<String, Object> dynamicFields = Maps.newHashMap();
        indexItemMap.forEach((key, value) -> {
            if (isDynamicKey(key)) {
                dynamicFields.put(key, value);
            }
        });

        MediaRecord indexItem;

        // Only ITEM takes this branch; any other EntryType value falls through to the folder
        // branch.
        if (EntryType.ITEM.equals(kind)) {


            // The value is unboxed into a primitive, so a map without FILE_SIZE throws
            // NullPointerException, and a value stored as any type other than Long throws
            // ClassCastException.
            long fileSize = (Long) indexItemMap.get(FILE_SIZE.getKey());

            Date techMetaDataLastIndexed = (Date) indexItemMap.get(TECH_META_LAST_INDEXED.getKey());
            boolean containsTechMetaError = Boolean.TRUE.equals(indexItemMap.get(TECH_META_ERROR.getKey()));

            Date descMetaDataLastIndexed = (Date) indexItemMap.get(DESC_META_LAST_INDEXED.getKey());

            Date avMetaDataLastIndexed = (Date) indexItemMap.get(AV_META_LAST_INDEXED.getKey());

            MimeType mimeType = parseMimeType(indexItemMap);
            String md5 = (String) indexItemMap.get(MD5.getKey());

            String title = (String) indexItemMap.get(TITLE.getKey());
            String description = (String) indexItemMap.get(DESCRIPTION.getKey());
            Rating rating = parseRating(indexItemMap);

            String scene = (String) indexItemMap.get(SCENE.getKey());
            String shot = (String) indexItemMap.get(SHOT.getKey());
            String take = (String) indexItemMap.get(TAKE.getKey());
            String angle = (String) indexItemMap.get(ANGLE.getKey());

            String camera = (String) indexItemMap.get(CAMERA.getKey());
            String reel = (String) indexItemMap.get(REEL.getKey());

            String productionName = (String) indexItemMap.get(PRODUCTION_NAME.getKey());
            String sequenceName = (String) indexItemMap.get(SEQUENCE_NAME.getKey());

            ContainerFormat containerFormat = parseContainerFormat(indexItemMap);
            String softOrHardEncoding = (String) indexItemMap.get(ENCODING_SOFT_OR_HARD.getKey());
            // Durations are stored as ticks and timebase joined by a colon. A missing key gives
            // null, which matches toMap writing null for items without a duration.
            RationalTime containerDuration = parseRationalTime((String) indexItemMap.get(DURATION.getKey()));
            // Read as a Double, so a start time stored as any other numeric type fails the cast.
            Double containerStartTime = (Double) indexItemMap.get(CONTAINER_START_TIME.getKey());

            // The timecode string is split the same way as rational times, while its timebase sits
            // under a separate key; when that key is absent the timebase is null.
            var timeCode = parseTimecode((String) indexItemMap.get(TIMECODE.getKey()));
            String timeCodeTimeBaseStr = (String) indexItemMap.get(TIMECODE_TIMEBASE.getKey());
            var timeCodeTimeBase = timeCodeTimeBaseStr != null
                    ? TimeBase.parse(timeCodeTimeBaseStr)
                    : null;

            Long bitRate = (Long) indexItemMap.get(BITRATE.getKey());
            Date fileRecorded = (Date) indexItemMap.get(FILE_RECORDED.getKey());

            Integer displayWidth = (Integer) indexItemMap.get(DISPLAY_WIDTH.getKey());
            Integer displayHeight = (Integer) indexItemMap.get(DISPLAY_HEIGHT.getKey());

            Integer width = (Integer) indexItemMap.get(WIDTH.getKey());
            Integer height = (Integer) indexItemMap.get(HEIGHT.getKey());

            // Both ratios go through one helper that is chosen by key; the display ratio comes
            // back as toMap wrote it, which is the value after snapToKnown.
            AspectRatio displayAspectRatio = parseAspectRatio(indexItemMap, DISPLAY_ASPECT_RATIO);
            AspectRatio pixelAspectRatio = parseAspectRatio(indexItemMap, PIXEL_ASPECT_RATIO);

            AudioCodec audioCodec = parseAudioCodec(indexItemMap);
            VideoCodec videoCodec = parseVideoCodec(indexItemMap);
            FrameRate frameRate = parseFrameRate(indexItemMap);
            // toMap writes the average frame rate only when the item has one, so its absence here
            // gives null rather than an error.
            FrameRate avgFrameRate = parseFrameRateAlt(indexItemMap);

            ScanType scanType = parseScanType(indexItemMap);
            PixelFormat pixelFormat = parsePixelFormat(indexItemMap);

            Integer audioSampleRate = (Integer) indexItemMap.get(AUDIO_SAMPLE_RATE.getKey());

            Set<MediaItemId> mediaIds = getMediaIds(indexItemMap);
            // Keywords are read only for a known container format that supports them. For other or
            // unknown formats the field is null, while a supporting format with no stored keywords
            // gives an empty set.
            Set<String> containerKeywords = containerFormat != null && containerFormat.supportsKeywords()
                    ? getStringSet(indexItemMap, CONTAINER_KEYWORDS)
                    : null;

            // Missing marker keys come back as empty sets, not null, because toList turns a null
            // value into an empty list.
            Set<String> markerTypes = getStringSet(indexItemMap, MARKER_TYPES);
            Set<String> markerLabels = getStringSet(indexItemMap, MARKER_LABELS);
            Set<String> markerNotes = getStringSet(indexItemMap, MARKER_NOTES);

            boolean inOrOutSet = Boolean.TRUE.equals(indexItemMap.get(IN_OR_OUT_SET.getKey()));
            // In, out and display-frame points use the ticks-colon-timebase form, and each missing
            // key gives null.
            RationalTime inPoint = parseRationalTime((String) indexItemMap.get(IN_POINT.getKey()));
            RationalTime outPoint = parseRationalTime((String) indexItemMap.get(OUT_POINT.getKey()));
            RationalTime displayFrameTimecode = parseRationalTime((String) indexItemMap.get(DISPLAY_FRAME_TIMECODE.getKey()));

            boolean descMetaAtDefaultValues = Boolean.TRUE.equals(indexItemMap.get(DESC_META_AT_DEFAULT_VALUES.getKey()));
            // The container type is looked up with the key string that toMap stores from
            // getContainerType().getKey().
            MediaFormat containerType = MediaFormat.FORMATS.get((String) indexItemMap.get(CONTAINER_TYPE.getKey()));
            String containerShotName = (String) indexItemMap.get(CONTAINER_SHOT_NAME.getKey());
            // An unknown role name is logged and read as null, so one bad value does not stop the
            // whole record from loading.
            Clip2.EssenceRole containerRole = parseEssenceRole(indexItemMap);

            boolean fcpxCompatible = Boolean.TRUE.equals(indexItemMap.get(FCPX_COMPATIBLE.getKey()));
            boolean vfrHeuristicsTriggered = Boolean.TRUE.equals(indexItemMap.get(VFR_HEURISTICS_TRIGGERED.getKey()));
            boolean containerShotSpanned = Boolean.TRUE.equals(indexItemMap.get(CONTAINER_SHOT_SPANNED.getKey()));
            boolean containerProxySpanned = Boolean.TRUE.equals(indexItemMap.get(CONTAINER_PROXY_SPANNED.getKey()));

            // Arguments are passed by position. Several neighbours share a type (Strings, Dates,
            // Integers, booleans), so a swapped pair would still compile but would put values into
            // the wrong fields.
            indexItem = new MediaItem(
                    kind,
                    itemName,
                    mountPointId,
                    mountPointRelPath,
                    volumeId,
                    volumeRelPath,
                    readable,
                    writable,
                    fileLastModified,
                    fileCreated,
                    fileRecorded,
                    fileDataLastIndexed,
                    dynamicFields,

                    fileSize,

                    techMetaDataLastIndexed,
                    containsTechMetaError,

                    descMetaDataLastIndexed,
                    avMetaDataLastIndexed,

                    mimeType,
                    md5,
                    title,
                    description,
                    rating,

                    scene,
                    shot,
                    take,
                    angle,

                    camera,
                    reel,

                    productionName,
                    sequenceName,

                    containerFormat,
                    softOrHardEncoding,
                    containerDuration,
                    containerStartTime,

                    timeCode,
                    timeCodeTimeBase,

                    bitRate,
                    displayWidth,
                    displayHeight,
                    width,
                    height,
                    displayAspectRatio,
                    pixelAspectRatio,

                    audioCodec,
                    videoCodec,
                    frameRate,
                    avgFrameRate,
                    scanType,
                    pixelFormat,
                    audioSampleRate,

                    mediaIds,
                    containerKeywords,
                    markerTypes,
                    markerLabels,
                    markerNotes,

                    inOrOutSet,
                    inPoint,
                    outPoint,
                    displayFrameTimecode,

                    descMetaAtDefaultValues,
                    containerType,
                    containerShotName,
                    containerRole,

                    fcpxCompatible,
                    vfrHeuristicsTriggered,
                    containerShotSpanned,
                    containerProxySpanned);
        } else {
            // Folder records carry an ...At and an ...IncrAt timestamp for each group (file data,
            // folder data, technical, descriptive and AV metadata), for items and for descendants;
            // each missing key reads as null.
            Date fileDataItemsIndexedAt = (Date) indexItemMap.get(FILE_DATA_ITEMS_INDEXED_AT.getKey());
            Date fileDataItemsIndexedIncrAt = (Date) indexItemMap.get(FILE_DATA_ITEMS_INDEXED_INCR_AT.getKey());


            Date fileDataDescendantsIndexedAt = (Date) indexItemMap.get(FILE_DATA_DESCENDANTS_INDEXED_AT.getKey());
            Date fileDataDescendantsIndexedIncrAt = (Date) indexItemMap.get(FILE_DATA_DESCENDANTS_INDEXED_INCR_AT.getKey());


            Date folderDataIndexedAt = (Date) indexItemMap.get(FOLDER_DATA_INDEXED_AT.getKey());
            Date folderDataChildrenIndexedAt = (Date) indexItemMap.get(FOLDER_DATA_CHILDREN_INDEXED_AT.getKey());
            Date folderDataDescendantsIndexedAt = (Date) indexItemMap.get(FOLDER_DATA_DESCENDANTS_INDEXED_AT.getKey());
            Date folderDataDescendantsIndexedIncrAt = (Date) indexItemMap.get(FOLDER_DATA_DESCENDANTS_INDEXED_INCR_AT.getKey());


            Date techMetaItemsIndexedAt = (Date) indexItemMap.get(TECH_META_ITEMS_INDEXED_AT.getKey());
            Date techMetaItemsIndexedIncrAt = (Date) indexItemMap.get(TECH_META_ITEMS_INDEXED_INCR_AT.getKey());
            Date techMetaDescendantsIndexedAt = (Date) indexItemMap.get(TECH_META_DESCENDANTS_INDEXED_AT.getKey());
            Date techMetaDescendantsIndexedIncrAt = (Date) indexItemMap.get(TECH_META_DESCENDANTS_INDEXED_INCR_AT.getKey());

            Date descMetaItemsIndexedAt = (Date) indexItemMap.get(DESC_META_ITEMS_INDEXED_AT.getKey());
            Date descMetaItemsIndexedIncrAt = (Date) indexItemMap.get(DESC_META_ITEMS_INDEXED_INCR_AT.getKey());
            Date descMetaDescendantsIndexedAt = (Date) indexItemMap.get(DESC_META_DESCENDANTS_INDEXED_AT.getKey());
            Date descMetaDescendantsIndexedIncrAt = (Date) indexItemMap.get(DESC_META_DESCENDANTS_INDEXED_INCR_AT.getKey());

            Date avMetaItemsIndexedAt = (Date) indexItemMap.get(AV_META_ITEMS_INDEXED_AT.getKey());
            Date avMetaItemsIndexedIncrAt = (Date) indexItemMap.get(AV_META_ITEMS_INDEXED_INCR_AT.getKey());
            Date avMetaDescendantsIndexedAt = (Date) indexItemMap.get(AV_META_DESCENDANTS_INDEXED_AT.getKey());
            Date avMetaDescendantsIndexedIncrAt = (Date) indexItemMap.get(AV_META_DESCENDANTS_INDEXED_INCR_AT.getKey());

            // Drive-root, home and connection flags default to false when their key is missing or
            // does not hold a Boolean.
            boolean internalDriveRoot = Boolean.TRUE.equals(indexItemMap.get(INTERNAL_DRIVE_ROOT.getKey()));
            boolean networkDriveRoot = Boolean.TRUE.equals(indexItemMap.get(NETWORK_DRIVE_ROOT.getKey()));
            boolean removableDriveRoot = Boolean.TRUE.equals(indexItemMap.get(REMOVABLE_DRIVE_ROOT.getKey()));
            boolean userHome = Boolean.TRUE.equals(indexItemMap.get(USER_HOME.getKey()));
            boolean volumeRoot = Boolean.TRUE.equals(indexItemMap.get(VOLUME_ROOT.getKey()));
            String pathDesc = (String) indexItemMap.get(PATH_DESC.getKey());
            boolean connected = Boolean.TRUE.equals(indexItemMap.get(CONNECTED.getKey()));
            String displayName = (String) indexItemMap.get(DISPLAY_NAME.getKey());
            String mountPointCharacter = (String) indexItemMap.get(MOUNT_POINT_CHARACTER.getKey());

            // Passed by position like the MediaItem call, and many adjacent arguments are Dates or
            // booleans, so keep this order in step with the constructor.
            indexItem = new FolderIndexingInfo(
                    kind,
                    itemName,
                    mountPointId,
                    mountPointRelPath,
                    volumeId,
                    volumeRelPath,

                    readable,
                    writable,
                    fileLastModified,
                    fileCreated,
                    fileDataLastIndexed,
                    dynamicFields,

                    fileDataItemsIndexedAt,
                    fileDataItemsIndexedIncrAt,

                    fileDataDescendantsIndexedAt,
                    fileDataDescendantsIndexedIncrAt,

                    folderDataIndexedAt,
                    folderDataChildrenIndexedAt,
                    folderDataDescendantsIndexedAt,
                    folderDataDescendantsIndexedIncrAt,

                    techMetaItemsIndexedAt,
                    techMetaItemsIndexedIncrAt,
                    techMetaDescendantsIndexedAt,
                    techMetaDescendantsIndexedIncrAt,

                    descMetaItemsIndexedAt,
                    descMetaItemsIndexedIncrAt,
                    descMetaDescendantsIndexedAt,
                    descMetaDescendantsIndexedIncrAt,

                    avMetaItemsIndexedAt,
                    avMetaItemsIndexedIncrAt,
                    avMetaDescendantsIndexedAt,
                    avMetaDescendantsIndexedIncrAt,

                    internalDriveRoot,
                    networkDriveRoot,
                    removableDriveRoot,
                    userHome,
                    volumeRoot,
                    pathDesc,
                    connected,
                    displayName,
                    mountPointCharacter);
        }

        return indexItem;
    }

    /**
     * Writes the keys that toRecord reads, so a key added on one side needs the matching read or
     * write on the other. A null record gives an empty, mutable HashMap rather than null.
     */
    public static Map<String, Object> toMap(MediaRecord entry) {

        Map<String, Object> indexMap = new HashMap<>();

        if (entry == null) {
            return indexMap;
        }

        EntryType kind = entry.getKind();

        // The ID comes from keyFor: the volume id, a colon, then the string form of getPath(). A
        // record with an empty volume-relative path therefore gets the volume id followed by the
        // string form of Path2.ROOT.
        indexMap.put(ID.getKey(), keyFor(entry.getVolumeId(), entry.getPath()));
        indexMap.put(TYPE.getKey(), kind.name());
        indexMap.put(MOUNT_POINT_ID.getKey(), entry.getMountPointId());
        // Null or empty relative paths are stored as an empty string; any other path goes through
        // TextUtils.appendIfMissing with "/" before it is stored.
        indexMap.put(MOUNT_POINT_RELATIVE_PATH.getKey(), Strings.isNullOrEmpty(entry.getMountPointRelativePath())
                ? ""
                : TextUtils.appendIfMissing(entry.getMountPointRelativePath(), "/"));
        indexMap.put(VOLUME_ID.getKey(), entry.getVolumeId());
        var volumeRelPath = entry.getVolumeRelativePath();
        indexMap.put(VOLUME_RELATIVE_PATH.getKey(), Strings.isNullOrEmpty(volumeRelPath)
                ? ""
                : TextUtils.appendIfMissing(volumeRelPath, "/"));
        indexMap.put(NAME.getKey(), entry.getName());
        indexMap.put(READABLE.getKey(), entry.isReadable());
        indexMap.put(WRITABLE.getKey(), entry.isWritable());
        indexMap.put(FILE_LAST_MODIFIED.getKey(), entry.getFileLastModified());
        indexMap.put(FILE_CREATED.getKey(), entry.getFileCreated());
        indexMap.put(FILE_DATA_LAST_INDEXED.getKey(), entry.getFileDataLastIndexed());

        Map<String, Object> dynamicFields = entry.getDynamicFields();
        if (dynamicFields != null) {
            // Dynamic fields are added after the shared keys and before the kind-specific ones. A
            // dynamic key equal to a shared key would replace that value, while a later
            // kind-specific put would replace the dynamic value.
            dynamicFields.forEach(indexMap::put);
        }

        if (EntryType.ITEM.equals(kind)) {
            // The cast relies on ITEM records being MediaItem instances, which is how toRecord
            // builds them.
            MediaItem indexFile = (MediaItem) entry;
            indexMap.put(FILE_SIZE.getKey(), indexFile.getFileSize());

            indexMap.put(TECH_META_LAST_INDEXED.getKey(), indexFile.getTechnicalMetadataLastIndexed());
            indexMap.put(TECH_META_ERROR.getKey(), indexFile.hasTechnicalMetadataError());
            indexMap.put(DESC_META_LAST_INDEXED.getKey(), indexFile.getDescriptiveMetadataLastIndexed());
            indexMap.put(AV_META_LAST_INDEXED.getKey(), indexFile.getAvFoundationMetadataLastIndexed());

            // This branch dereferences the content type, rating, container format, aspect ratios,
            // codecs, scan type, pixel format, container type and container role without null
            // checks, so an item written here must have each of them set.
            indexMap.put(CONTENT_TYPE.getKey(), indexFile.getContentType().toString());
            indexMap.put(MD5.getKey(), indexFile.getMd5());

            indexMap.put(TITLE.getKey(), indexFile.getTitle());
            indexMap.put(DESCRIPTION.getKey(), indexFile.getDescription());
            // Stored as a star count, which parseRating turns back into a Rating with
            // Rating.fromStars; MediaRecord.getFieldValue instead converts an integer with
            // Rating.fromValue.
            indexMap.put(RATING.getKey(), indexFile.getRating().getStars());

            indexMap.put(SCENE.getKey(), indexFile.getScene());
            indexMap.put(SHOT.getKey(), indexFile.getShot());
            indexMap.put(TAKE.getKey(), indexFile.getTake());
            indexMap.put(ANGLE.getKey(), indexFile.getAngle());

            indexMap.put(CAMERA.getKey(), indexFile.getCamera());
            indexMap.put(REEL.getKey(), indexFile.getReel());

            indexMap.put(PRODUCTION_NAME.getKey(), indexFile.getProductionName());
            indexMap.put(SEQUENCE_NAME.getKey(), indexFile.getSequenceName());

            // Stored by name so that parseContainerFormat can resolve it again through
            // ContainerFormat.fromName.
            indexMap.put(CONTAINER_FORMAT.getKey(), indexFile.getContainerFormat().getName());
            indexMap.put(ENCODING_SOFT_OR_HARD.getKey(), indexFile.getEncodingSoftOrHardware());
            // A missing duration is written as null.
            indexMap.put(DURATION.getKey(), indexFile.getDuration() != null
                    ? formatRationalTime(indexFile.getDuration())
                    : null);
            indexMap.put(CONTAINER_START_TIME.getKey(), indexFile.getContainerStartTime());
            indexMap.put(BITRATE.getKey(), indexFile.getBitrate());
            indexMap.put(FILE_RECORDED.getKey(), indexFile.getFileRecorded());

            indexMap.put(DISPLAY_WIDTH.getKey(), indexFile.getDisplayWidth());
            indexMap.put(DISPLAY_HEIGHT.getKey(), indexFile.getDisplayHeight());
            indexMap.put(WIDTH.getKey(), indexFile.getWidth());
            indexMap.put(HEIGHT.getKey(), indexFile.getHeight());

            // The stored display aspect ratio is the value after AspectRatio.snapToKnown, not the
            // item's raw ratio.
            indexMap.put(DISPLAY_ASPECT_RATIO.getKey(), AspectRatio.snapToKnown(indexFile.getDisplayAspectRatio()).toString());
            indexMap.put(PIXEL_ASPECT_RATIO.getKey(), indexFile.getPixelAspectRatio().toString());
            // Codecs are stored by name. On reading, Codec2.fromName must return an instance of
            // the matching audio or video type, or the field reads back as null.
            indexMap.put(AUDIO_CODEC.getKey(), indexFile.getAudioCodec().getName());
            indexMap.put(VIDEO_CODEC.getKey(), indexFile.getVideoCodec().getName());
            // Stored as its String.valueOf form and read back through FrameRate.parse.
            indexMap.put(FRAME_RATE.getKey(), String.valueOf(indexFile.getFrameRate()));
            if (indexFile.getAvgFrameRate() != null) {
                indexMap.put(AVG_FRAME_RATE.getKey(), String.valueOf(indexFile.getAvgFrameRate()));
            }
            indexMap.put(VFR_HEURISTICS_TRIGGERED.getKey(), indexFile.isVfrHeuristicsTriggered());
            // Stored with name() so that the valueOf calls in parseScanType and parsePixelFormat
            // can rebuild them; those calls throw on a name that is not a constant.
            indexMap.put(SCAN_TYPE.getKey(), indexFile.getScanType().name());
            indexMap.put(PIXEL_FORMAT.getKey(), indexFile.getPixelFormat().name());
            indexMap.put(AUDIO_SAMPLE_RATE.getKey(), indexFile.getAudioSampleRate());

            // Tags are stored as a set of names. getMediaIds rebuilds MediaItemId objects from those
            // names.
            indexMap.put(TAGS.getKey(),
                    indexFile.getTags()
                            .stream()
                            .map(MediaItemId::getName)
                            .collect(Collectors.toSet()));

            // Keywords are written only when the format supports them and the set is present, the
            // same format condition toRecord checks before reading them back.
            if (indexFile.getContainerFormat() != null && indexFile.getContainerFormat().supportsKeywords()) {
                Set<String> containerKeywords = indexFile.getContainerKeywords();
                if (containerKeywords != null) {
                    indexMap.put(CONTAINER_KEYWORDS.getKey(), containerKeywords);
                }
            }

            // The sets are stored as they are; on reading, toRecord accepts either a collection or
            // a single value for these keys and maps each element through toString.
            indexMap.put(MARKER_TYPES.getKey(), indexFile.getMarkerTypes());
            indexMap.put(MARKER_LABELS.getKey(), indexFile.getMarkerLabels());
            indexMap.put(MARKER_NOTES.getKey(), indexFile.getMarkerNotes());
            indexMap.put(IN_OR_OUT_SET.getKey(), indexFile.hasInOrOutSet());
            // formatRationalTime reads the fields directly, so the in, out and display-frame
            // points must be non-null here, unlike the duration above.
            indexMap.put(IN_POINT.getKey(), formatRationalTime(indexFile.getInPoint()));
            indexMap.put(OUT_POINT.getKey(), formatRationalTime(indexFile.getOutPoint()));
            indexMap.put(DISPLAY_FRAME_TIMECODE.getKey(), formatRationalTime(indexFile.getDisplayFrameTimecode()));

            indexMap.put(DESC_META_AT_DEFAULT_VALUES.getKey(), indexFile.isDescriptiveMetadataAtDefaultValues());
            indexMap.put(CONTAINER_TYPE.getKey(), indexFile.getContainerType().getKey());
            indexMap.put(CONTAINER_SHOT_NAME.getKey(), indexFile.getContainerShotName());
            // Stored with name(), matching the valueOf call in parseEssenceRole.
            indexMap.put(CONTAINER_ROLE.getKey(), indexFile.getContainerRole().name());

            indexMap.put(FCPX_COMPATIBLE.getKey(), indexFile.isFcpxCompatible());
            indexMap.put(CONTAINER_SHOT_SPANNED.getKey(), indexFile.isContainerShotSpanned());
            indexMap.put(CONTAINER_PROXY_SPANNED.getKey(), indexFile.isContainerProxySpanned());

        } else {
            // Every kind other than ITEM is cast to FolderIndexingInfo, mirroring toRecord's else
            // branch.
            FolderIndexingInfo indexFolder = (FolderIndexingInfo) entry;

            indexMap.put(FILE_DATA_ITEMS_INDEXED_AT.getKey(), indexFolder.getFileDataItemsIndexedAt());
            indexMap.put(FILE_DATA_ITEMS_INDEXED_INCR_AT.getKey(), indexFolder.getFileDataItemsIndexedIncrAt());

            indexMap.put(FILE_DATA_DESCENDANTS_INDEXED_AT.getKey(), indexFolder.getFileDataDescendantsIndexedAt());
            indexMap.put(FILE_DATA_DESCENDANTS_INDEXED_INCR_AT.getKey(), indexFolder.getFileDataDescendantsIndexedIncrAt());

            indexMap.put(FOLDER_DATA_INDEXED_AT.getKey(), indexFolder.getFolderDataIndexedAt());
            indexMap.put(FOLDER_DATA_CHILDREN_INDEXED_AT.getKey(), indexFolder.getFolderDataChildrenIndexedAt());
            indexMap.put(FOLDER_DATA_DESCENDANTS_INDEXED_AT.getKey(), indexFolder.getFolderDataDescendantsIndexedAt());
            indexMap.put(FOLDER_DATA_DESCENDANTS_INDEXED_INCR_AT.getKey(), indexFolder.getFolderDataDescendantsIndexedIncrAt());

            indexMap.put(TECH_META_ITEMS_INDEXED_AT.getKey(), indexFolder.getTechMetaItemsIndexedAt());
            indexMap.put(TECH_META_ITEMS_INDEXED_INCR_AT.getKey(), indexFolder.getTechMetaItemsIndexedIncrAt());
            indexMap.put(TECH_META_DESCENDANTS_INDEXED_AT.getKey(), indexFolder.getTechMetaDescendantsIndexedAt());
            indexMap.put(TECH_META_DESCENDANTS_INDEXED_INCR_AT.getKey(), indexFolder.getTechMetaDescendantsIndexedIncrAt());

            indexMap.put(DESC_META_ITEMS_INDEXED_AT.getKey(), indexFolder.getDescMetaItemsIndexedAt());
            indexMap.put(DESC_META_ITEMS_INDEXED_INCR_AT.getKey(), indexFolder.getDescMetaItemsIndexedIncrAt());
            indexMap.put(DESC_META_DESCENDANTS_INDEXED_AT.getKey(), indexFolder.getDescMetaDescendantsIndexedAt());
            indexMap.put(DESC_META_DESCENDANTS_INDEXED_INCR_AT.getKey(), indexFolder.getDescMetaDescendantsIndexedIncrAt());

            indexMap.put(AV_META_ITEMS_INDEXED_AT.getKey(), indexFolder.getAvMetaItemsIndexedAt());
            indexMap.put(AV_META_ITEMS_INDEXED_INCR_AT.getKey(), indexFolder.getAvMetaItemsIndexedIncrAt());
            indexMap.put(AV_META_DESCENDANTS_INDEXED_AT.getKey(), indexFolder.getAvMetaDescendantsIndexedAt());
            indexMap.put(AV_META_DESCENDANTS_INDEXED_INCR_AT.getKey(), indexFolder.getAvMetaDescendantsIndexedIncrAt());

            indexMap.put(INTERNAL_DRIVE_ROOT.getKey(), indexFolder.isInternalDriveRoot());
            indexMap.put(NETWORK_DRIVE_ROOT.getKey(), indexFolder.isNetworkDriveRoot());
            indexMap.put(REMOVABLE_DRIVE_ROOT.getKey(), indexFolder.isRemovableDriveRoot());
            indexMap.put(USER_HOME.getKey(), indexFolder.isUserHome());
            indexMap.put(VOLUME_ROOT.getKey(), indexFolder.isVolumeConnected());
            indexMap.put(PATH_DESC.getKey(), indexFolder.getExtraPathInfo());
            indexMap.put(CONNECTED.getKey(), indexFolder.isMountPointRoot());
            indexMap.put(DISPLAY_NAME.getKey(), indexFolder.getDisplayName());
            indexMap.put(MOUNT_POINT_CHARACTER.getKey(), indexFolder.getMountPointCharacter());
        }

        return indexMap;
    }

    /**
     * Uses the MediaProvider service that the entry exposes and the entry's path; the provider's
     * display name, not a volume id, becomes the prefix.
     */
    public static String keyOf(FileObject entry) {
        MediaProvider volume = entry.getService(MediaProvider.class);
        return keyFor(volume, entry.getPath());
    }

    public static String keyFor(MediaProvider volume, Path2 path) {
        return keyFor(volume.getDisplayName(), path);
    }

    /**
     * Joins the volume name and the path with a colon; for example, "Media" and a path whose
     * string form is "/a.mov" give "Media:/a.mov".
     */
    public static String keyFor(String volumeName, Path2 path) {
        return volumeName + ":" + path.toString();
    }

    private static boolean isDynamicKey(String name) {
        // String.matches requires the whole key to match: "dyn_title_dm_s" qualifies, "dyn__dm_s"
        // does not because ".+" needs at least one character, and "dyn_x_dm_b" does not because
        // the last letter must be s, t or i.
        return name.matches("dyn_.+_dm_[sti]");
    }

    /**
     * Unlike the scan type and pixel format parsers, an unknown role name does not throw: the
     * exception from valueOf is caught, logged as a warning with the value, and null is returned.
     */
    private static Clip2.EssenceRole parseEssenceRole(Map<String, Object> indexItemMap) {

        String containerRoleStr = (String) indexItemMap.get(CONTAINER_ROLE.getKey());
        Clip2.EssenceRole containerRole = null;
        if (containerRoleStr != null) {
            try {
                containerRole = Clip2.EssenceRole.valueOf(containerRoleStr);
            } catch (Exception e) {
                LOG.warn("Shot info role {} does not exist", containerRoleStr, e);
            }
        }
        return containerRole;
    }

    /**
     * Each stored value, whether single or inside a collection, becomes its toString form in a new
     * set; a missing key gives an empty set.
     */
    private static Set<String> getStringSet(Map<String, Object> indexItemMap, ColorSpace colorSpace) {
        var list = toList(indexItemMap.get(colorSpace.key()));
        if (list == null) {
            return Collections.emptySet();
        }
        return list.stream()
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    /**
     * Normalises a stored value to a list: null becomes an empty list, a collection is copied into
     * a new ArrayList, and any other object becomes a one-element list, so a single string "a"
     * gives ["a"].
     */
    private static List<Object> toList(Object o) {
        if (o == null) {
            return Collections.emptyList();
        }
        return (o instanceof Collection) ? new ArrayList<>((Collection) o) : Collections.singletonList(o);
    }

    /**
     * Each stored value becomes a MediaItemId from its string form. A missing TAGS key gives an empty
     * set.
     */
    private static Set<MediaItemId> getMediaIds(Map<String, Object> indexItemMap) {
        var list = toList(indexItemMap.get(TAGS.getKey()));
        return list.stream()
                .map(value -> new MediaItemId(value.toString()))
                .collect(Collectors.toSet());
    }

    /**
     * Only a missing key gives null; a stored name that is not a PixelFormat constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PixelFormat parsePixelFormat(Map<String, Object> indexItemMap) {
        String pixelFormatStr = (String) indexItemMap.get(PIXEL_FORMAT.getKey());
        return pixelFormatStr != null ? PixelFormat.valueOf(pixelFormatStr) : null;
    }

    /**
     * Same rule as parsePixelFormat: a missing key gives null, and an unknown name throws.
     */
    private static ScanType parseScanType(Map<String, Object> indexItemMap) {
        String scanTypeStr = (String) indexItemMap.get(SCAN_TYPE.getKey());
        return scanTypeStr != null ? ScanType.valueOf(scanTypeStr) : null;
    }

    /**
     * A missing key gives null; any stored string is handed to FrameRate.parse.
     */
    private static FrameRate parseFrameRate(Map<String, Object> indexItemMap) {
        FrameRate frameRate = null;
        String frameRateStr = (String) indexItemMap.get(FRAME_RATE.getKey());
        if (frameRateStr != null) {
            frameRate = FrameRate.parse(frameRateStr);
        }
        return frameRate;
    }

    /**
     * Same parsing as parseFrameRate, but reads the average frame rate key.
     */
    private static FrameRate parseFrameRateAlt(Map<String, Object> indexItemMap) {
        FrameRate frameRate = null;
        String frameRateStr = (String) indexItemMap.get(AVG_FRAME_RATE.getKey());
        if (frameRateStr != null) {
            frameRate = FrameRate.parse(frameRateStr);
        }
        return frameRate;
    }

    /**
     * A null or empty string gives null, so only non-empty strings reach MimeType.parse.
     */
    private static MimeType parseMimeType(Map<String, Object> indexItemMap) {
        String contentTypeStr = (String) indexItemMap.get(CONTENT_TYPE.getKey());
        MimeType contentType = null;
        if (!Strings.isNullOrEmpty(contentTypeStr)) {
            contentType = MimeType.parse(contentTypeStr);
        }
        return contentType;
    }

    /**
     * A missing rating reads as Rating.UNRATED, not null; a stored value must be the Integer star
     * count that toMap writes, or the cast fails.
     */
    private static Rating parseRating(Map<String, Object> indexItemMap) {
        Integer ratingInt = (Integer) indexItemMap.get(RATING.getKey());
        return ratingInt == null ? Rating.UNRATED : Rating.fromStars(ratingInt);
    }

    /**
     * An unknown name is logged as a warning and gives null, the same result as a missing key, so
     * the record still loads.
     */
    private static ContainerFormat parseContainerFormat(Map<String, Object> indexItemMap) {
        String containerFormatStr = (String) indexItemMap.get(CONTAINER_FORMAT.getKey());
        if (containerFormatStr != null) {
            ContainerFormat containerFormat = ContainerFormat.fromName(containerFormatStr);
            if (containerFormat == null) {
                LOG.warn("Unknown format {}", containerFormatStr);
            }
            return containerFormat;
        }
        return null;
    }

    /**
     * The ColorSpace constant picks the key, which lets the display and pixel ratios share this
     * parser; a missing key gives null.
     */
    private static AspectRatio parseAspectRatio(Map<String, Object> indexItemMap, ColorSpace c) {
        String arStr = (String) indexItemMap.get(c.key());
        return arStr != null ? AspectRatio.parse(arStr) : null;
    }

    /**
     * Three cases give null: no stored value, a name that Codec2.fromName does not know, and a
     * known codec that is not an AudioCodec. The last two are logged as errors.
     */
    private static AudioCodec parseAudioCodec(Map<String, Object> indexItemMap) {
        String audioCodecStr = (String) indexItemMap.get(AUDIO_CODEC.getKey());
        if (audioCodecStr == null) {
            return null;
        }
        Codec2 codecTmp = Codec2.fromName(audioCodecStr);
        if (codecTmp == null) {
            LOG.error("Unknown codec: {}", audioCodecStr);
            return null;
        }
        if (!(codecTmp instanceof AudioCodec)) {
            LOG.error("Codec not an audio codec: {}", codecTmp);
            return null;
        }
        return (AudioCodec) codecTmp;
    }

    /**
     * Same checks as parseAudioCodec, except that the codec must be a VideoCodec.
     */
    private static VideoCodec parseVideoCodec(Map<String, Object> indexItemMap) {
        String videoCodecStr = (String) indexItemMap.get(VIDEO_CODEC.getKey());
        if (videoCodecStr == null) {
            return null;
        }
        Codec2 codecTmp = Codec2.fromName(videoCodecStr);
        if (codecTmp == null) {
            LOG.error("Unknown codec: {}", videoCodecStr);
            return null;
        }
        if (!(codecTmp instanceof VideoCodec)) {
            LOG.error("Codec not a video codec: {}", codecTmp);
            return null;
        }
        return (VideoCodec) codecTmp;
    }

    /**
     * Writes the ticks, a colon, then the timebase's string form; for example, 1001 ticks become
     * "1001:" followed by that string. rt must be non-null because its fields are read directly.
     */
    static String formatRationalTime(RationalTime rt) {
        return String.join(":", Long.toString(rt.ticks), rt.timebase.toString());
    }

    /**
     * Reverses formatRationalTime through splitTicksTimebase; a null string gives null.
     */
    private static RationalTime parseRationalTime(String rationalTimeStr) {
        if (rationalTimeStr == null) {
            return null;
        }
        var pair = splitTicksTimebase(rationalTimeStr);
        return RationalTime.of(pair.first, pair.second);
    }

    /**
     * Same layout as formatRationalTime, but with the timecode's frame count as the first part.
     */
    static String formatTimecode(Timecode tc) {
        return String.join(":", Long.toString(tc.getFrameCount()), tc.getTimebase().toString());
    }

    private static Timecode parseTimecode(String timecodeStr) {
        if (timecodeStr == null) {
            return null;
        }
        var pair = splitTicksTimebase(timecodeStr);
        // Timecode.ofTicks takes the timebase first and the count second, the reverse of the
        // pair's order.
        return Timecode.ofTicks(pair.second, pair.first);
    }

    /**
     * Only the first two colon-separated parts are used. The first must parse as a long, or a
     * NumberFormatException is thrown; a string without a colon fails at arr[1] with
     * ArrayIndexOutOfBoundsException.
     */
    private static Pair<Long, TimeBase> splitTicksTimebase(String tcStr) {
        var arr = tcStr.split(":");
        long ticks = Long.parseLong(arr[0]);
        var tb = TimeBase.parse(arr[1]);
        return Pair.of(ticks, tb);
    }


}
