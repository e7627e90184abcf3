/*
 * Reads IMF XML with JDOM2 in two separate entry points: parseAssetList turns an AssetList's Asset
 * entries into an AssetMap of UUID and path records, and parseComposition builds a
 * CompositionPlaylist. The composition path runs parseComposition, then parseSegment for each
 * Segment, then parseSequence for each image or audio sequence, then parseResource for each
 * Resource. The result nests playlist, Sequence, Track and EssenceSegment in document order. Every
 * lookup matches local name plus namespace, so a child in another namespace is not found. Only
 * static constants are shared between calls.
 */
package de.lanteno.media.components.format.imf;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlElementCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Parses a Composition Playlist (CPL) as defined in SMPTE ST 2067-3:2016.
 */
public class CplParser extends XmlElementCodec {

    /**
     * Asset list children are looked up in the AM namespace, sequence elements in the mseq
     * namespace, and all other playlist elements in the default CPL namespace.
     */
    private static final Namespace AM_NAMESPACE = Namespace.getNamespace("am", "http://www.smpte-ra.org/schemas/429-9/2007/AM");
    private static final Namespace MSEQ_NAMESPACE = Namespace.getNamespace("mseq", "http://www.smpte-ra.org/schemas/2067-2/2016");
    private static final Namespace CPL_NAMESPACE = Namespace.getNamespace("", "http://www.smpte-ra.org/schemas/2067-3/2016");
    private static final Namespace XSI_NAMESPACE = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    private static final String ASSET_LIST_ELEMENT = "AssetList";
    private static final String ASSET_ELEMENT = "Asset";
    private static final String ID_ELEMENT = "Id";
    private static final String CHUNK_LIST_ELEMENT = "ChunkList";
    private static final String CHUNK_ELEMENT = "Chunk";
    private static final String PATH_ELEMENT = "Path";

    private static final String CONTENT_TITLE_ELEMENT = "ContentTitle";
    private static final String EDIT_RATE_ELEMENT = "EditRate";
    private static final String SEGMENT_LIST_ELEMENT = "SegmentList";
    private static final String SEGMENT_ELEMENT = "Segment";
    private static final String SEQUENCE_LIST_ELEMENT = "SequenceList";
    private static final String SEQUENCE_ELEMENT = "Sequence";
    private static final String MAIN_IMAGE_SEQUENCE_ELEMENT = "MainImageSequence";
    private static final String MAIN_AUDIO_SEQUENCE_ELEMENT = "MainAudioSequence";
    private static final String RESOURCE_LIST_ELEMENT = "ResourceList";
    private static final String RESOURCE_ELEMENT = "Resource";
    private static final String ENTRY_POINT_ELEMENT = "EntryPoint";
    private static final String SOURCE_DURATION_ELEMENT = "SourceDuration";
    private static final String REPEAT_COUNT_ELEMENT = "RepeatCount";
    private static final String TRACK_FILE_ID_ELEMENT = "TrackFileId";

    /**
     * Keyed by local element name, which is what JDOM2's getName returns; parseSequence gets a
     * null TrackType for any other name.
     */
    private static final Map<String, TrackType> SEQUENCE_TYPES = new HashMap<>();

    static {
        SEQUENCE_TYPES.put(MAIN_IMAGE_SEQUENCE_ELEMENT, TrackType.MAIN_IMAGE_SEQUENCE);
        SEQUENCE_TYPES.put(MAIN_AUDIO_SEQUENCE_ELEMENT, TrackType.MAIN_AUDIO_SEQUENCE);
    }

    /**
     * Parse the AssetList child of the given element.
     * @param element the element containing the asset list
     * @return a new AssetMap containing the records parsed from the asset list
     */
    public AssetMap parseAssetList(Element element) {
        // A missing AssetList throws ImportException, while an AssetList with no Asset children
        // yields an empty AssetMap.
        List<Element> children = requireChild(element, ASSET_LIST_ELEMENT, AM_NAMESPACE)
                .getChildren(ASSET_ELEMENT, AM_NAMESPACE);
        AssetMap assetMap = new AssetMap();
        for (Element ase : children) {
            UUID id = parseUuid(requireChild(ase, ID_ELEMENT, AM_NAMESPACE));
            // getChild returns the first match, so only the Path of the first Chunk is kept; a
            // missing ChunkList, Chunk or Path throws ImportException.
            String path = requireChild(requireChild(requireChild(ase, CHUNK_LIST_ELEMENT, AM_NAMESPACE), CHUNK_ELEMENT, AM_NAMESPACE), PATH_ELEMENT, AM_NAMESPACE).getText();
            assetMap.addAsset(new AssetEntry(id, path));
        }
        return assetMap;
    }

    /**
     * Parse an entire Composition Playlist element.
     * @param element the composition playlist element
     * @return the parsed composition playlist
     */
    public CompositionPlaylist parseComposition(Element element) {
        // getChildText gives null when ContentTitle is absent, and that null is passed on as the
        // title.
        String contentTitle = element.getChildText(CONTENT_TITLE_ELEMENT, CPL_NAMESPACE);
        TimeBase editRate = parseEditRate(element.getChildText(EDIT_RATE_ELEMENT, CPL_NAMESPACE));
        CompositionPlaylist playlist = new CompositionPlaylist(contentTitle, editRate);
        Element segmentList = element.getChild(SEGMENT_LIST_ELEMENT, CPL_NAMESPACE);
        // Each Segment becomes one Sequence, appended in document order.
        for (Element segmentElement : segmentList.getChildren(SEGMENT_ELEMENT, CPL_NAMESPACE)) {
            playlist.addSequence(parseSegment(segmentElement));
        }
        return playlist;
    }

    /**
     * Parse a Segment element.
     * @param element the segment element
     * @return the resulting sequence
     */
    private Sequence parseSegment(Element element) {
        Sequence sequence = new Sequence();
        Element sequenceList = element.getChild(SEQUENCE_LIST_ELEMENT, CPL_NAMESPACE);
        // The first MainImageSequence is always added before any audio, followed by every
        // MainAudioSequence in document order, so track 0 of each Sequence is the image track.
        sequence.addTrack(parseSequence(sequenceList.getChild(MAIN_IMAGE_SEQUENCE_ELEMENT, MSEQ_NAMESPACE)));
        for (Element audioElement : sequenceList.getChildren(MAIN_AUDIO_SEQUENCE_ELEMENT, MSEQ_NAMESPACE)) {
            sequence.addTrack(parseSequence(audioElement));
        }
        return sequence;
    }

    /**
     * Parse a single Sequence element.
     * @param element the sequence element
     * @return the sequence
     */
    private Track parseSequence(Element element) {
        /** XXX: check name and namespace of element **/
        Track track = new Track(SEQUENCE_TYPES.get(element.getName()));
        Element resourceList = element.getChild(RESOURCE_LIST_ELEMENT, CPL_NAMESPACE);
        for (Element resourceElement : resourceList.getChildren(RESOURCE_ELEMENT, CPL_NAMESPACE)) {
            track.addSegment(parseResource(resourceElement));
        }
        return track;
    }

    /**
     * Parse a Resource element.
     * @param element the Resource element
     * @return a new EssenceSegment object
     */
    @SneakyThrows
    private EssenceSegment parseResource(Element element) {
        // Each Resource carries its own EditRate, parsed like the playlist's. EntryPoint and
        // SourceDuration fall back to 0 and RepeatCount to 1.
        TimeBase editRate = parseEditRate(element.getChildText(EDIT_RATE_ELEMENT, CPL_NAMESPACE));
        long entryPoint = getLongOr(element.getChild(ENTRY_POINT_ELEMENT, CPL_NAMESPACE), 0L);
        long sourceDuration = getLongOr(element.getChild(SOURCE_DURATION_ELEMENT, CPL_NAMESPACE), 0L);
        long repeatCount = getLongOr(element.getChild(REPEAT_COUNT_ELEMENT, CPL_NAMESPACE), 1L);
        // TrackFileId is read as a URN-style UUID through the same helper as the asset list Ids.
        UUID uuid = parseUuid(element.getChild(TRACK_FILE_ID_ELEMENT, CPL_NAMESPACE));
        return new EssenceSegment(editRate, entryPoint, sourceDuration, repeatCount, uuid);
    }

    /**
     * Drops the urn:uuid: prefix via stripPrefix before UUID.fromString, which throws
     * IllegalArgumentException on text that is not a UUID.
     */
    private UUID parseUuid(Element idElement) {
        String text = idElement.getText();
        return UUID.fromString(LineSeparators.stripPrefix(text, "urn:uuid:"));
    }

    /**
     * Expects two integers separated by a single space. For "24000 1001", TimeBase.of receives
     * 1001 first and 24000 second. A doubled space yields an empty part, and parseLong then throws
     * NumberFormatException.
     */
    private TimeBase parseEditRate(String text) {
        String[] parts = text.split(" ");
        return TimeBase.of(Long.parseLong(parts[1]), Long.parseLong(parts[0]));
    }

    @SneakyThrows
    private static Element requireChild(Element element, String child, Namespace namespace) {
        Element asset = element.getChild(child, namespace);
        if (asset == null) throw new ImportException(child + " element is missing");
        return asset;
    }
}
