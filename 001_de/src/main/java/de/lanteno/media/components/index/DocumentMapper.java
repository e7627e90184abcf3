/*
 * Converts index entries to and from Solr documents, and derives file locations and index keys
 * from entries and nodes. Reading goes through mapDocument. It first reads the path, permission
 * and timestamp fields shared by both kinds of entry, and copies fields whose names match the
 * dynamic pattern into a map. The entryType field then decides whether the rest is built into a
 * MediaItem or a FolderIndexEntry. toSolrDocument mirrors this with the same field names, so
 * values it writes are the ones mapDocument reads back. Time values and timecodes are kept as
 * "count:time base" text, built by formatLocator and formatSpan and split again by splitKey.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, and every method is static.
 */
public class DocumentMapper {

    /**
     * Used by the read helpers to report stored names that cannot be turned into a known role,
     * format or codec.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentMapper.class);

    /**
     * Looks up the volume provider by the item's volume id, then hands off to the VolumeProvider
     * overload, which returns null when that lookup yields null.
     */
    public static de.lanteno.content.RegularFile locationOf(MediaItem item, IndexControl volumeProviderService) {
        return locationOf(item, volumeProviderService.getVolumeByName(item.getVolumeId()));
    }

    /**
     * Resolves the file under the volume root from the item's volume-relative path and name. A
     * null provider gives null instead of an exception, so callers must check the result.
     */
    public static de.lanteno.content.RegularFile locationOf(MediaItem item, VolumeProvider volumeProvider) {
        if (volumeProvider == null) {
            return null;
        }
        return volumeProvider.getVolume().getRoot().resolveFile(item.getVolumeRelativePath(), item.getName());
    }

    /**
     * A folder with a null or empty volume-relative path stands for the volume root itself, so the
     * root is returned as is. toSolrDocument stores such paths as "", and "" read back lands in
     * this branch.
     */
    public static de.lanteno.content.Folder containerLocationOf(FolderIndexEntry folder, VolumeProvider volumeProvider) {
        if (volumeProvider == null) {
            return null;
        }
        return Strings.isNullOrEmpty(folder.getVolumeRelativePath())
                ? volumeProvider.getVolume().getRoot()
                : volumeProvider.getVolume().getRoot().resolveFolder(folder.getVolumeRelativePath(), folder.getName());
    }

    /**
     * mapDocument builds a MediaItem only for the ITEM entry type, so callers must pass an item
     * document. A null document yields null.
     */
    public static MediaItem toItem(SolrDocument document) {
        return (MediaItem) mapDocument(document);
    }

    /**
     * Counterpart of toItem for documents whose entryType is not ITEM, which mapDocument builds as
     * FolderIndexEntry. A null document yields null.
     */
    public static FolderIndexEntry toContainer(SolrDocument document) {
        return (FolderIndexEntry)mapDocument(document);
    }

    /**
     * Missing boolean fields read as false because Boolean.TRUE.equals(null) is false, while other
     * missing fields become null. Each cast must match the Java type Solr returns for that field,
     * otherwise a ClassCastException ends the mapping.
     */
    static IndexEntry mapDocument(SolrDocument document) {
        if (document == null) {
            return null;
        }

        // entryType is required and must name an EntryType constant. A null or unknown value makes
        // valueOf throw, so the document cannot be mapped at all.
        EntryType type = EntryType.valueOf((String) document.getFieldValue(MetadataField.entryType.getFieldName()));
        // These shared fields use the same names that toSolrDocument writes before it branches on
        // the entry type.
        String mountPointId = (String) document.getFieldValue(MetadataField.mountPointID.getFieldName());
        String mountPointRelPath = (String) document.getFieldValue(MetadataField.mountPointRelativePath.getFieldName());
        String volumeId = (String) document.getFieldValue(MetadataField.volumeID.getFieldName());
        String volumeRelPath = (String) document.getFieldValue(MetadataField.volumeRelativePath.getFieldName());
        String name = (String) document.getFieldValue(MetadataField.name.getFieldName());
        boolean readable = Boolean.TRUE.equals(document.getFieldValue(MetadataField.readable.getFieldName()));
        boolean writable = Boolean.TRUE.equals(document.getFieldValue(MetadataField.writable.getFieldName()));
        Date modified = (Date) document.getFieldValue(MetadataField.fileLastModified.getFieldName());
        Date created = (Date) document.getFieldValue(MetadataField.fileCreated.getFieldName());
        Date fileLastIndexed = (Date) document.getFieldValue(MetadataField.fileDataLastIndexed.getFieldName());

        // The map is raw, so values keep whatever type Solr returned. Only names accepted by
        // isDynamicField are copied, which keeps the fixed fields out of it.
        Map fields = Maps.newHashMap();
        document.forEach((key, value) -> {
            if (isDynamicField(key)) {
                fields.put(key, value);
            }
        });

        // Every type other than ITEM is built as a folder entry, so a new EntryType constant would
        // need its own branch here and in toSolrDocument.
        if (EntryType.ITEM.equals(type)) {
            // The value is unboxed from Long, so an item document without fileSize throws
            // NullPointerException, unlike most item fields below.
            long size = (Long)document.getFieldValue(MetadataField.fileSize.getFieldName());
            Date technicalMetadataLastIndexed = (Date) document.getFieldValue(MetadataField.techMetadataLastIndexed.getFieldName());
            boolean technicalMetadataHasError = Boolean.TRUE.equals(document.getFieldValue(MetadataField.techMetadataHasError.getFieldName()));
            Date descriptiveMetadataLastIndexed = (Date) document.getFieldValue(MetadataField.descriptiveMetadataLastIndexed.getFieldName());
            Date avFoundationMetadataLastIndexed = (Date) document.getFieldValue(MetadataField.avFoundationMetadataLastIndexed.getFieldName());
            ContentType2 contentType = readPosition(document);
            String md5 = (String) document.getFieldValue(MetadataField.md5.getFieldName());
            String title = (String) document.getFieldValue(MetadataField.title.getFieldName());
            String description = (String) document.getFieldValue(MetadataField.description.getFieldName());
            // A missing rating becomes Rating.UNRATED, not null.
            Rating rating = readRating(document);
            String scene = (String) document.getFieldValue(MetadataField.scene.getFieldName());
            String shot = (String) document.getFieldValue(MetadataField.shot.getFieldName());
            String take = (String) document.getFieldValue(MetadataField.take.getFieldName());
            String angle = (String) document.getFieldValue(MetadataField.angle.getFieldName());
            String camera = (String) document.getFieldValue(MetadataField.camera.getFieldName());
            String reel = (String) document.getFieldValue(MetadataField.reel.getFieldName());
            // Slate and clip name live in the cameraLut and creativeLut fields. toSolrDocument
            // writes them to the same two fields, so the pairing must change on both sides
            // together.
            String slate = (String) document.getFieldValue(MetadataField.cameraLut.getFieldName());
            String clipName = (String) document.getFieldValue(MetadataField.creativeLut.getFieldName());
            ContainerFormat container = readFormat(document);
            String encodingSoftOrHardware = (String) document.getFieldValue(MetadataField.fileEncoder.getFieldName());
            // formatLocator stores this as ticks and time base joined by a colon, and null text
            // stays null.
            TimeValue duration = parseLocator((String) document.getFieldValue(MetadataField.duration.getFieldName()));
            Double containerStartTime = (Double) document.getFieldValue(MetadataField.containerStartTime.getFieldName());
            // The timecode text holds the frame count and time base written by formatSpan.
            Timecode timecode = parseSpan((String) document.getFieldValue(MetadataField.timeCode.getFieldName()));
            String timeCodeRate = (String) document.getFieldValue(MetadataField.timeCodeTimeBase.getFieldName());
            // The timecode time base is a separate field from the base embedded in the timecode
            // text, and it is parsed only when present.
            TimeBase timecodeTimeBase = timeCodeRate != null ? TimeBase.parse(timeCodeRate) : null;
            Long bitRate = (Long) document.getFieldValue(MetadataField.bitRate.getFieldName());
            Integer displayWidth = (Integer) document.getFieldValue(MetadataField.displayWidth.getFieldName());
            Integer displayHeight = (Integer) document.getFieldValue(MetadataField.displayHeight.getFieldName());
            Integer width = (Integer) document.getFieldValue(MetadataField.width.getFieldName());
            Integer height = (Integer) document.getFieldValue(MetadataField.height.getFieldName());
            // Both aspect ratios go through one helper that parses the stored text of the given
            // field.
            AspectRatio displayAspectRatio = readTypedField(document, MetadataField.displayAspectRatio);
            AspectRatio pixelAspectRatio = readTypedField(document, MetadataField.pixelAspectRatio);
            // Codec names are looked up in a single registry, and a name that resolves to the
            // wrong kind of codec is logged and becomes null.
            StreamCodec audioCodec = readAudioCodec(document);
            VideoCodec videoCodec = readVideoCodec(document);
            // Nominal and average frame rates are parsed the same way from separate fields, and
            // toSolrDocument writes each only when it is set.
            FrameRate frameRate = readRatio(document);
            FrameRate avgFrameRate = readAltRatio(document);
            ScanType scanType = readMediaKind(document);
            PixelFormat pixelFormat = readCodecType(document);
            Integer audioSampleRate = (Integer) document.getFieldValue(MetadataField.audioSampleRate.getFieldName());
            // Tags are stored as plain strings and wrapped in MediaItemId. Multi-valued fields are
            // collected into sets, so duplicate values collapse.
            Set<MediaItemId> tags = readTags(document);
            // Keywords and categories come from the markerTitles and markerDescriptions fields,
            // the same fields toSolrDocument writes them to.
            Set<String> markerTypes = readStrings(document, MetadataField.markerTypes);
            Set<String> keywords = readStrings(document, MetadataField.markerTitles);
            Set<String> categories = readStrings(document, MetadataField.markerDescriptions);

            boolean hasInOrOutSet = Boolean.TRUE.equals(document.getFieldValue(MetadataField.hasInOrOutSet.getFieldName()));
            TimeValue inPoint = parseLocator((String) document.getFieldValue(MetadataField.inPoint.getFieldName()));
            TimeValue outPoint = parseLocator((String) document.getFieldValue(MetadataField.outPoint.getFieldName()));
            TimeValue displayFrameTimecode = parseLocator((String) document.getFieldValue(MetadataField.displayFrameTimecode.getFieldName()));
            boolean descriptiveMetadataIsAtDefaultValues = Boolean.TRUE.equals(document.getFieldValue(MetadataField.descriptiveMetadataIsAtDefaultValues.getFieldName()));
            // The container type is looked up by its stored name in MediaFormat.REGISTRY and
            // written back with getName().
            MediaFormat containerType = MediaFormat.REGISTRY.get((String) document.getFieldValue(MetadataField.containerType.getFieldName()));
            String containerShotName = (String) document.getFieldValue(MetadataField.containerShotName.getFieldName());
            // The role is read from the containerRole field, and an unknown name is logged and
            // becomes null.
            EssenceRole shotRole = readShotRole(document);
            boolean fcpxCompatible = Boolean.TRUE.equals(document.getFieldValue(MetadataField.fcpxCompatible.getFieldName()));
            // These two flags are stored under containerShotSpanned and containerProxySpanned, and
            // are written back from isContainerShotSpanned and isContainerProxySpanned.
            boolean mainRssAnalyzed = Boolean.TRUE.equals(document.getFieldValue(MetadataField.containerShotSpanned.getFieldName()));
            boolean lowRssAnalyzed = Boolean.TRUE.equals(document.getFieldValue(MetadataField.containerProxySpanned.getFieldName()));


            // The argument order must match the MediaItem constructor exactly. Many neighbours
            // share a type (String, Date, Integer, TimeValue, boolean), so a swap still compiles
            // and silently puts values in the wrong place.
            return new MediaItem(type,
                    mountPointId, mountPointRelPath,
                    volumeId, volumeRelPath,
                    name, readable, writable, modified, created, fileLastIndexed,
                    fields, size,
                    technicalMetadataLastIndexed, technicalMetadataHasError,
                    descriptiveMetadataLastIndexed, avFoundationMetadataLastIndexed,
                    contentType, md5, title, description, rating, scene, shot, take, angle, camera, reel, slate, clipName,
                    container, encodingSoftOrHardware, duration, containerStartTime, timecode, timecodeTimeBase,
                    bitRate, displayWidth, displayHeight, width, height, displayAspectRatio, pixelAspectRatio,
                    audioCodec, videoCodec, frameRate, avgFrameRate, scanType, pixelFormat, audioSampleRate,
                    tags, markerTypes, keywords, categories,
                    hasInOrOutSet, inPoint, outPoint, displayFrameTimecode, descriptiveMetadataIsAtDefaultValues, containerType,
                    containerShotName, shotRole,
                    fcpxCompatible, mainRssAnalyzed, lowRssAnalyzed
            );
        } else {

            // Folder-only timestamps, read into nulls when absent, each mapped one-to-one onto the
            // field of the same name written in toSolrDocument.
            Date fileDataForItemsLastIndexed = (Date) document.getFieldValue(MetadataField.fileDataItemsLastIndexed.getFieldName());
            Date fileDataForDescendantsLastIndexed= (Date) document.getFieldValue(MetadataField.fileDataDescendantsLastIndexed.getFieldName());
            Date folderDataLastIndexed = (Date) document.getFieldValue(MetadataField.folderDataLastIndexed.getFieldName());
            Date folderDataForChildrenLastIndexed = (Date) document.getFieldValue(MetadataField.folderDataChildrenLastIndexed.getFieldName());
            Date folderDataForDescendantsLastIndexed = (Date) document.getFieldValue(MetadataField.folderDataDescendantsLastIndexed.getFieldName());
            Date technicalMetadataForItemsLastIndexed = (Date) document.getFieldValue(MetadataField.techMetadataItemsLastIndexed.getFieldName());
            Date technicalMetadataForDescendantsLastIndexed = (Date) document.getFieldValue(MetadataField.techMetadataDescendantsLastIndexed.getFieldName());
            Date descriptiveMetadataForItemsLastIndexed = (Date) document.getFieldValue(MetadataField.descriptiveMetadataItemsLastIndexed.getFieldName());
            Date descriptiveMetadataForDescendantsLastIndexed = (Date) document.getFieldValue(MetadataField.descriptiveMetadataDescendantsLastIndexed.getFieldName());
            Date avFoundationMetadataForItemsLastIndexed = (Date) document.getFieldValue(MetadataField.avFoundationMetadataItemsLastIndexed.getFieldName());
            Date avFoundationMetadataForDescendantsLastIndexed = (Date) document.getFieldValue(MetadataField.avFoundationMetadataDescendantsLastIndexed.getFieldName());

            // Drive, home and volume flags read as false when absent.
            boolean internalDriveRoot = Boolean.TRUE.equals(document.getFieldValue(MetadataField.internalDriveRoot.getFieldName()));
            boolean networkDriveRoot = Boolean.TRUE.equals(document.getFieldValue(MetadataField.networkDriveRoot.getFieldName()));
            boolean removableDriveRoot = Boolean.TRUE.equals(document.getFieldValue(MetadataField.removableDriveRoot.getFieldName()));
            boolean userHome = Boolean.TRUE.equals(document.getFieldValue(MetadataField.userHome.getFieldName()));
            boolean volumeConnected = Boolean.TRUE.equals(document.getFieldValue(MetadataField.volumeConnected.getFieldName()));
            boolean volumeReadOnly = Boolean.TRUE.equals(document.getFieldValue(MetadataField.volumeReadOnly.getFieldName()));
            String extraPathInfo = (String) document.getFieldValue(MetadataField.extraPathInfo.getFieldName());
            boolean mountPointRoot = Boolean.TRUE.equals(document.getFieldValue(MetadataField.mountPointRoot.getFieldName()));

            String displayName = (String)document.getFieldValue(MetadataField.displayName.getFieldName());
            String mountPointCharacter = (String) document.getFieldValue(MetadataField.mountPointCharacter.getFieldName());

            // The same positional rule applies here. Adjacent Date and boolean arguments can be
            // swapped without a compile error.
            return new FolderIndexEntry(type,
                    mountPointId, mountPointRelPath,
                    volumeId, volumeRelPath,
                    name, readable, writable, modified, created, fileLastIndexed,
                    fields,

                    fileDataForItemsLastIndexed, fileDataForDescendantsLastIndexed, folderDataLastIndexed, folderDataForChildrenLastIndexed, folderDataForDescendantsLastIndexed,
                    technicalMetadataForItemsLastIndexed, technicalMetadataForDescendantsLastIndexed,
                    descriptiveMetadataForItemsLastIndexed, descriptiveMetadataForDescendantsLastIndexed,
                    avFoundationMetadataForItemsLastIndexed, avFoundationMetadataForDescendantsLastIndexed,
                    internalDriveRoot, networkDriveRoot, removableDriveRoot, userHome,
                    volumeConnected, volumeReadOnly, extraPathInfo, mountPointRoot, displayName, mountPointCharacter
            );
        }
    }



    /**
     * Fills a new input document with the fields mapDocument reads. A null entry gives an empty
     * document rather than null, and the shared fields are written before the type-specific ones.
     */
    public static SolrInputDocument toSolrDocument(IndexEntry entry) {

        SolrInputDocument doc = new SolrInputDocument();
        if (entry == null) {
            return doc;
        }

        EntryType type = entry.getType();
        // type.name() is exactly the text that EntryType.valueOf parses on reading.
        doc.setField(MetadataField.entryType.getFieldName(), type.name());
        doc.setField(MetadataField.mountPointID.getFieldName(), entry.getMountPointId());
        // A null or empty mount-point path is stored as "", and other paths are passed through
        // LineSeparators.replace with "/".
        doc.setField(MetadataField.mountPointRelativePath.getFieldName(), Strings.isNullOrEmpty(entry.getMountPointRelativePath()) ? "" : LineSeparators.replace(entry.getMountPointRelativePath(), "/"));
        doc.setField(MetadataField.volumeID.getFieldName(), entry.getVolumeId());
        String volumeRelativePath = entry.getVolumeRelativePath();
        // Storing "" for a missing volume-relative path is what makes containerLocationOf resolve
        // the entry to the volume root after reading.
        doc.setField(MetadataField.volumeRelativePath.getFieldName(), Strings.isNullOrEmpty(volumeRelativePath) ? "" : LineSeparators.replace(volumeRelativePath, "/"));
        doc.setField(MetadataField.name.getFieldName(), entry.getName());
        doc.setField(MetadataField.readable.getFieldName(), entry.isReadable());
        doc.setField(MetadataField.writable.getFieldName(), entry.isWritable());
        doc.setField(MetadataField.fileLastModified.getFieldName(), entry.getFileLastModified());
        doc.setField(MetadataField.fileCreated.getFieldName(), entry.getFileCreated());
        doc.setField(MetadataField.fileDataLastIndexed.getFieldName(), entry.getFileDataLastIndexed());

        Map fields = entry.getDynamicFields();
        if (fields != null) {
            // fields is a raw Map, so the cast gives the setField method reference a typed target.
            // Dynamic fields come after the fixed ones, and setField replaces any earlier value
            // with the same name.
            fields.forEach((BiConsumer<String, Object>) doc::setField);
        }

        if (EntryType.ITEM.equals(type)) {
            // The cast relies on ITEM entries being MediaItem instances, matching how mapDocument
            // builds them.
            MediaItem mediaItem = (MediaItem)entry;
            doc.setField(MetadataField.fileSize.getFieldName(), mediaItem.getFileSize());
            doc.setField(MetadataField.techMetadataLastIndexed.getFieldName(), mediaItem.getTechnicalMetadataLastIndexed());
            doc.setField(MetadataField.techMetadataHasError.getFieldName(), mediaItem.isTechnicalMetadataHasError());
            doc.setField(MetadataField.descriptiveMetadataLastIndexed.getFieldName(), mediaItem.getDescriptiveMetadataLastIndexed());
            doc.setField(MetadataField.avFoundationMetadataLastIndexed.getFieldName(), mediaItem.getAvFoundationMetadataLastIndexed());
            // This getter's result is dereferenced without a null check. The same holds for
            // rating, container format, aspect ratios, codecs, scan type, pixel format, tags,
            // container type, role and the in, out and display frame points, so an item written
            // here needs each of them set.
            doc.setField(MetadataField.contentType.getFieldName(), mediaItem.getContentType().toString());
            doc.setField(MetadataField.md5.getFieldName(), mediaItem.getMd5());
            doc.setField(MetadataField.title.getFieldName(), mediaItem.getTitle());
            doc.setField(MetadataField.description.getFieldName(), mediaItem.getDescription());
            // The rating is stored as its star count and read back through Rating.fromValue.
            doc.setField(MetadataField.rating.getFieldName(), mediaItem.getRating().getStars());
            doc.setField(MetadataField.scene.getFieldName(), mediaItem.getScene());
            doc.setField(MetadataField.shot.getFieldName(), mediaItem.getShot());
            doc.setField(MetadataField.take.getFieldName(), mediaItem.getTake());
            doc.setField(MetadataField.angle.getFieldName(), mediaItem.getAngle());
            doc.setField(MetadataField.camera.getFieldName(), mediaItem.getCamera());
            doc.setField(MetadataField.reel.getFieldName(), mediaItem.getReel());
            doc.setField(MetadataField.cameraLut.getFieldName(), mediaItem.getSlate());
            doc.setField(MetadataField.creativeLut.getFieldName(), mediaItem.getClipName());
            doc.setField(MetadataField.containerFormat.getFieldName(), mediaItem.getContainerFormat().getName());
            doc.setField(MetadataField.fileEncoder.getFieldName(), mediaItem.getEncodingSoftOrHardware());
            // Duration, timecode and the timecode time base are null-checked before formatting, so
            // absent values are set as null.
            doc.setField(MetadataField.duration.getFieldName(), mediaItem.getDuration() == null ? null : formatLocator(mediaItem.getDuration()));
            doc.setField(MetadataField.containerStartTime.getFieldName(), mediaItem.getContainerStartTime());
            doc.setField(MetadataField.timeCode.getFieldName(), mediaItem.getTimeCode() == null ? null : formatSpan(mediaItem.getTimeCode()));
            doc.setField(MetadataField.timeCodeTimeBase.getFieldName(), mediaItem.getTimeCodeTimeBase() == null ? null : mediaItem.getTimeCodeTimeBase().toString());
            doc.setField(MetadataField.bitRate.getFieldName(), mediaItem.getBitrate());
            doc.setField(MetadataField.displayWidth.getFieldName(), mediaItem.getDisplayWidth());
            doc.setField(MetadataField.displayHeight.getFieldName(), mediaItem.getDisplayHeight());
            doc.setField(MetadataField.width.getFieldName(), mediaItem.getWidth());
            doc.setField(MetadataField.height.getFieldName(), mediaItem.getHeight());
            // The toString text is what AspectRatio.parse reads back in readTypedField.
            doc.setField(MetadataField.displayAspectRatio.getFieldName(), mediaItem.getDisplayAspectRatio().toString());
            doc.setField(MetadataField.pixelAspectRatio.getFieldName(), mediaItem.getPixelAspectRatio().toString());
            doc.setField(MetadataField.audioCodec.getFieldName(), mediaItem.getAudioCodec().getName());
            doc.setField(MetadataField.videoCodec.getFieldName(), mediaItem.getVideoCodec().getName());
            // Frame rates are set only when present, stored as String.valueOf text that
            // FrameRate.parse2 parses on reading.
            if (mediaItem.getFrameRate() != null) {
                doc.setField(MetadataField.frameRate.getFieldName(), String.valueOf(mediaItem.getFrameRate()));
            }
            if (mediaItem.getAvgFrameRate() != null) {
                doc.setField(MetadataField.avgFrameRate.getFieldName(), String.valueOf(mediaItem.getAvgFrameRate()));
            }
            // The enum name() values here are what readMediaKind and readCodecType pass to
            // valueOf.
            doc.setField(MetadataField.scanType.getFieldName(), mediaItem.getScanType().name());
            doc.setField(MetadataField.pixelFormat.getFieldName(), mediaItem.getPixelFormat().name());
            doc.setField(MetadataField.audioSampleRate.getFieldName(), mediaItem.getAudioSampleRate());
            // Tags are flattened to their string values, and readTags wraps each one back into a
            // MediaItemId.
            doc.setField(MetadataField.booleanTags.getFieldName(), mediaItem.getTags().stream().map(cs -> cs.getValue()).collect(Collectors.toSet()));
            doc.setField(MetadataField.markerTypes.getFieldName(), mediaItem.getMarkerTypes());
            doc.setField(MetadataField.markerTitles.getFieldName(), mediaItem.getKeywords());
            doc.setField(MetadataField.markerDescriptions.getFieldName(), mediaItem.getCategories());

            doc.setField(MetadataField.hasInOrOutSet.getFieldName(), mediaItem.isHasInOrOutSet());
            doc.setField(MetadataField.inPoint.getFieldName(), formatLocator(mediaItem.getInPoint()));
            doc.setField(MetadataField.outPoint.getFieldName(), formatLocator(mediaItem.getOutPoint()));
            doc.setField(MetadataField.displayFrameTimecode.getFieldName(), formatLocator(mediaItem.getDisplayFrameTimecode()));
            doc.setField(MetadataField.descriptiveMetadataIsAtDefaultValues.getFieldName(), mediaItem.isDescriptiveMetadataIsAtDefaultValues());
            doc.setField(MetadataField.containerType.getFieldName(), mediaItem.getContainerType().getName());
            doc.setField(MetadataField.containerShotName.getFieldName(), mediaItem.getContainerShotName());
            // Written under containerRole, the field readShotRole reads.
            doc.setField(MetadataField.containerRole.getFieldName(), mediaItem.getContainerRole().name());
            doc.setField(MetadataField.fcpxCompatible.getFieldName(), mediaItem.isFcpxCompatible());
            doc.setField(MetadataField.containerShotSpanned.getFieldName(), mediaItem.isContainerShotSpanned());
            doc.setField(MetadataField.containerProxySpanned.getFieldName(), mediaItem.isContainerProxySpanned());
        } else {

            // Every non-ITEM type lands here and is cast to FolderIndexEntry, mirroring the else
            // branch of mapDocument.
            FolderIndexEntry folderIndexEntry = (FolderIndexEntry)entry;
            doc.setField(MetadataField.fileDataItemsLastIndexed.getFieldName(), folderIndexEntry.getFileDataForItemsLastIndexed());
            doc.setField(MetadataField.fileDataDescendantsLastIndexed.getFieldName(), folderIndexEntry.getFileDataForDescendantsLastIndexed());
            doc.setField(MetadataField.folderDataLastIndexed.getFieldName(), folderIndexEntry.getFolderDataLastIndexed());
            doc.setField(MetadataField.folderDataChildrenLastIndexed.getFieldName(), folderIndexEntry.getFolderDataForChildrenLastIndexed());
            doc.setField(MetadataField.folderDataDescendantsLastIndexed.getFieldName(), folderIndexEntry.getFolderDataForDescendantsLastIndexed());
            doc.setField(MetadataField.techMetadataItemsLastIndexed.getFieldName(), folderIndexEntry.getTechnicalMetadataForItemsLastIndexed());
            doc.setField(MetadataField.techMetadataDescendantsLastIndexed.getFieldName(), folderIndexEntry.getTechnicalMetadataForDescendantsLastIndexed());
            doc.setField(MetadataField.descriptiveMetadataItemsLastIndexed.getFieldName(), folderIndexEntry.getDescriptiveMetadataForItemsLastIndexed());
            doc.setField(MetadataField.descriptiveMetadataDescendantsLastIndexed.getFieldName(), folderIndexEntry.getDescriptiveMetadataForDescendantsLastIndexed());
            doc.setField(MetadataField.avFoundationMetadataItemsLastIndexed.getFieldName(), folderIndexEntry.getAvFoundationMetadataForItemsLastIndexed());
            doc.setField(MetadataField.avFoundationMetadataDescendantsLastIndexed.getFieldName(), folderIndexEntry.getAvFoundationMetadataForDescendantsLastIndexed());

            // Flags are stored as booleans and read back with Boolean.TRUE.equals, so false and
            // absent look the same after reading.
            doc.setField(MetadataField.internalDriveRoot.getFieldName(), folderIndexEntry.isInternalDriveRoot());
            doc.setField(MetadataField.networkDriveRoot.getFieldName(), folderIndexEntry.isNetworkDriveRoot());
            doc.setField(MetadataField.removableDriveRoot.getFieldName(), folderIndexEntry.isRemovableDriveRoot());
            doc.setField(MetadataField.userHome.getFieldName(), folderIndexEntry.isUserHome());
            doc.setField(MetadataField.volumeConnected.getFieldName(), folderIndexEntry.isVolumeConnected());
            doc.setField(MetadataField.volumeReadOnly.getFieldName(), folderIndexEntry.isVolumeReadOnly());
            doc.setField(MetadataField.extraPathInfo.getFieldName(), folderIndexEntry.getExtraPathInfo());
            doc.setField(MetadataField.mountPointRoot.getFieldName(), folderIndexEntry.isMountPointRoot());
            doc.setField(MetadataField.displayName.getFieldName(), folderIndexEntry.getDisplayName());
            doc.setField(MetadataField.mountPointCharacter.getFieldName(), folderIndexEntry.getMountPointCharacter());
        }
        return doc;
    }

    /**
     * adaptTo must yield a provider, since the overload calls getId on it directly.
     */
    public static String keyOf(FsNode node) {
        return keyOf(node.adaptTo(VolumeProvider.class), node.getPath());
    }
    public static String keyOf(VolumeProvider volumeProvider, de.lanteno.content.FsPath path) {
        String id = volumeProvider.getId();
        return joinKey(id, path);
    }

    /**
     * For an id "v1" and a path printing as "/a/b.mov", the key is "v1:/a/b.mov".
     */
    public static String joinKey(String id, de.lanteno.content.FsPath path) {
        return id + ":" + path.toString();
    }

    /**
     * String.matches tests the whole name. "dyn_color_dm_s" matches, while "dyn__dm_s" (empty
     * middle), "dyn_color_dm_x" and "xdyn_color_dm_s" do not.
     */
    private static boolean isDynamicField(String name) {
        return name.matches("dyn_.+_dm_[sti]");
    }

    /**
     * Unlike the scan type and pixel format readers, an unknown role name does not abort the
     * mapping. Any exception from valueOf is logged and the role becomes null.
     */
    private static EssenceRole readShotRole(SolrDocument document) {
        String role = (String) document.getFieldValue(MetadataField.containerRole.getFieldName());
        if (role != null) {
            try {
                return EssenceRole.valueOf(role);
            } catch (Exception e) {
                log.warn("Shot info role {} does not exist", role, e);
            }
        }
        return null;
    }

    /**
     * A missing field gives an immutable empty set. Otherwise each value is converted with
     * toString and collected into a set, dropping duplicates.
     */
    private static Set<String> readStrings(SolrDocument document, MetadataField field) {
        Collection fieldValues = document.getFieldValues(field.getFieldName());
        if (fieldValues == null) {
            return Collections.emptySet();
        }
        return (Set) fieldValues.stream().map(Object::toString).collect(Collectors.toSet());
    }

    /**
     * Handles absence the same way as readStrings, but wraps each value's text in a MediaItemId.
     */
    private static Set<MediaItemId> readTags(SolrDocument document) {
        Collection fieldValues = document.getFieldValues(MetadataField.booleanTags.getFieldName());
        if (fieldValues == null) {
            return Collections.emptySet();
        }
        return (Set) fieldValues.stream().map(o -> new MediaItemId(o.toString())).collect(Collectors.toSet());
    }

    /**
     * An unknown name makes PixelFormat.valueOf throw IllegalArgumentException, which aborts the
     * whole document mapping. A missing field gives null.
     */
    private static PixelFormat readCodecType(SolrDocument document) {
        String codecTypeText = (String) document.getFieldValue(MetadataField.pixelFormat.getFieldName());
        return codecTypeText != null ? PixelFormat.valueOf(codecTypeText) : null;
    }

    /**
     * Same rule as readCodecType: a missing field gives null, and an unknown name throws from
     * ScanType.valueOf.
     */
    private static ScanType readMediaKind(SolrDocument document) {
        String mediaKindText = (String) document.getFieldValue(MetadataField.scanType.getFieldName());
        return mediaKindText != null ? ScanType.valueOf(mediaKindText) : null;
    }

    /**
     * Reads the nominal frame rate, giving null when the field is absent.
     */
    private static FrameRate readRatio(SolrDocument document) {
        String text = (String)document.getFieldValue(MetadataField.frameRate.getFieldName());
        if (text != null) {
            return FrameRate.parse2(text);
        } else {
            return null;
        }
    }

    /**
     * Same as readRatio, but for the avgFrameRate field.
     */
    private static FrameRate readAltRatio(SolrDocument document) {
        String text = (String)document.getFieldValue(MetadataField.avgFrameRate.getFieldName());
        if (text != null) {
            return FrameRate.parse2(text);
        } else {
            return null;
        }
    }

    /**
     * Reads the contentType field. Null or empty text gives null rather than calling
     * ContentType2.parse.
     */
    private static ContentType2 readPosition(SolrDocument document) {
        String positionText = (String)document.getFieldValue(MetadataField.contentType.getFieldName());
        return Strings.isNullOrEmpty(positionText) ? null : ContentType2.parse(positionText);
    }

    /**
     * The stored value must come back as an Integer for this cast, and absence maps to
     * Rating.UNRATED.
     */
    private static Rating readRating(SolrDocument document) {
        Integer ratingText = (Integer)document.getFieldValue(MetadataField.rating.getFieldName());
        return ratingText == null ? Rating.UNRATED : Rating.fromValue(ratingText);
    }

    /**
     * An unrecognised name is only logged as a warning and returned as null, so the item is still
     * built.
     */
    private static ContainerFormat readFormat(SolrDocument document) {
        String text = (String)document.getFieldValue(MetadataField.containerFormat.getFieldName());
        if (text != null) {
            ContainerFormat f = ContainerFormat.fromName(text);
            if (f == null) {
                log.warn("Unknown format {}", text);
            }
            return f;
        } else {
            return null;
        }
    }

    /**
     * Serves both aspect ratio fields, and absent text gives null.
     */
    private static AspectRatio readTypedField(SolrDocument document, MetadataField metadataField) {
        String dbValue = (String)document.getFieldValue(metadataField.getFieldName());
        if (dbValue != null) {
            return AspectRatio.parse(dbValue);
        } else {
            return null;
        }
    }

    /**
     * There are three outcomes. An absent field gives null silently. A name unknown to
     * Codec2.findByName, or a codec that is not a StreamCodec, is logged as an error and gives
     * null. Otherwise the codec is returned.
     */
    private static StreamCodec readAudioCodec(SolrDocument document) {
        String dbValue = (String)document.getFieldValue(MetadataField.audioCodec.getFieldName());
        if (dbValue == null) {
            return null;
        } else {
            Codec2 c = Codec2.findByName(dbValue);
            if (c == null) {
                log.error("Unknown codec: {}", dbValue);
                return null;
            } else {
                if (c instanceof StreamCodec) {
                    return (StreamCodec)c;
                } else {
                    log.error("Codec not an audio codec: {}", c);
                    return null;
                }
            }
        }
    }

    /**
     * Same flow as readAudioCodec, but only VideoCodec instances are accepted.
     */
    private static VideoCodec readVideoCodec(SolrDocument document) {
        String dbValue = (String)document.getFieldValue(MetadataField.videoCodec.getFieldName());
        if (dbValue == null) {
            return null;
        } else {
            Codec2 c = Codec2.findByName(dbValue);
            if (c == null) {
                log.error("Unknown codec: {}", dbValue);
                return null;
            } else {
                if (c instanceof VideoCodec) {
                    return (VideoCodec)c;
                } else {
                    log.error("Codec not a video codec: {}", c);
                    return null;
                }
            }
        }
    }

    /**
     * Joins ticks and time base with a colon, so 1200 ticks become "1200:" followed by the time
     * base text. The locator must be non-null.
     */
    static String formatLocator(TimeValue locator) {
        return String.join(":", Long.toString(locator.ticks), locator.timebase.toString());
    }

    /**
     * Inverse of formatLocator: null stays null, and any other text goes through splitKey.
     */
    private static TimeValue parseLocator(String value) {

        if (value == null) {
            return null;
        }

        Pair<Long, TimeBase> pair = splitKey(value);
        return TimeValue.of(pair.first, pair.second);
    }

    /**
     * Stores the frame count, not ticks, together with the timecode's own time base.
     */
    static String formatSpan(Timecode span) {
        return String.join(":", Long.toString(span.getFrameCount()), span.getTimebase().toString());
    }

    /**
     * Inverse of formatSpan. Timecode.ofTicks takes the time base first and the count second, the
     * reverse of the pair's order.
     */
    private static Timecode parseSpan(String value) {

        if (value == null) {
            return null;
        }

        Pair<Long, TimeBase> pair = splitKey(value);
        return Timecode.ofTicks(pair.second, pair.first);
    }

    // Splits a stored "<count>:<time base>" value.
    private static Pair<Long, TimeBase> splitKey(String value) {
        // Only the first two pieces are used, so "1200:" plus text parses 1200 as a long and hands
        // the rest to TimeBase.parse. Text without a colon makes pieces[1] throw
        // ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
        String[] pieces = value.split(":");
        long ticks = Long.parseLong(pieces[0]);
        TimeBase timeBase = TimeBase.parse(pieces[1]);
        return Pair.of(ticks, timeBase);
    }
}
