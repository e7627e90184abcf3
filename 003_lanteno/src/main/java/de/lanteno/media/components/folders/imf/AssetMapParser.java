/*
 * Turns parsed JDOM trees into model objects: parseAssetMap reads an asset map into an AssetMap,
 * and parseComposition walks a composition playlist down through segments, sequences and resources
 * into a Composition. Asset map elements are looked up in the am namespace and must be present.
 * Playlist elements use the core and sequence namespaces and are read with plain getChild calls.
 * Asset paths are checked to stay inside the package folder before they are stored.
 */
package de.lanteno.media.components.folders.imf;

import de.lanteno.base.TextUtils;
import de.lanteno.xml.ElementCodec;
import de.lanteno.xml.ValueParseException;
import de.lanteno.media.av.time.TimeBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AssetMapParser extends ElementCodec {
    private static final Namespace ASSET_MAP_NS = Namespace.getNamespace("am", "http://www.smpte-ra.org/schemas/429-9/2007/AM");
    private static final Namespace SEQUENCE_NS = Namespace.getNamespace("mseq", "http://www.smpte-ra.org/schemas/2067-2/2016");
    private static final Namespace CORE_NS = Namespace.getNamespace("", "http://www.smpte-ra.org/schemas/2067-3/2016");
    private static final Namespace XSI_NS = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    private static final String ASSET_LIST = "AssetList";
    private static final String ASSET = "Asset";
    private static final String ID = "Id";
    private static final String CHUNK_LIST = "ChunkList";
    private static final String CHUNK = "Chunk";
    private static final String PATH = "Path";
    private static final String CONTENT_TITLE = "ContentTitle";
    private static final String EDIT_RATE = "EditRate";

    private static final String SEGMENT_LIST = "SegmentList";
    private static final String SEGMENT = "Segment";
    private static final String SEQUENCE_LIST = "SequenceList";
    private static final String SEQUENCE = "Sequence";
    private static final String MAIN_IMAGE_SEQUENCE = "MainImageSequence";
    private static final String MAIN_AUDIO_SEQUENCE = "MainAudioSequence";
    private static final String RESOURCE_LIST = "ResourceList";
    private static final String RESOURCE = "Resource";
    private static final String ENTRY_POINT = "EntryPoint";
    private static final String SOURCE_DURATION = "SourceDuration";
    private static final String REPEAT_COUNT = "RepeatCount";
    private static final String TRACK_FILE_ID = "TrackFileId";

    /**
     * Keys are element local names, so parseSequence can map an element straight to its type; any
     * other name maps to null.
     */
    private static final Map<String, Composition.Sequence.SequenceType> SEQUENCE_TYPES = new HashMap<>();

    static {
        SEQUENCE_TYPES.put(MAIN_IMAGE_SEQUENCE, Composition.Sequence.SequenceType.MAIN_IMAGE_SEQUENCE);
        SEQUENCE_TYPES.put(MAIN_AUDIO_SEQUENCE, Composition.Sequence.SequenceType.MAIN_AUDIO_SEQUENCE);
    }

    /**
     * Only the first Chunk of each asset is read. A missing Id, ChunkList, Chunk or Path aborts
     * the whole map with a ValueParseException, and assets are kept in document order.
     */
    public AssetMap parseAssetMap(Element root) {
        var assetList = requireChild(root, ASSET_LIST, ASSET_MAP_NS);
        List<Element> assets = assetList.getChildren(ASSET, ASSET_MAP_NS);

        AssetMap assetMap = new AssetMap();
        for (Element asset : assets) {
            var uuid = parseUuid(requireChild(asset, ID, ASSET_MAP_NS));
            var chunkList = requireChild(asset, CHUNK_LIST, ASSET_MAP_NS);
            var chunk = requireChild(chunkList, CHUNK, ASSET_MAP_NS);
            String path = requireRelativePath(requireChild(chunk, PATH, ASSET_MAP_NS).getText());
            assetMap.addAsset(new AssetMap.Asset(uuid, path));
        }

        return assetMap;
    }

    public Composition parseComposition(Element root) {
        String title = root.getChildText(CONTENT_TITLE, CORE_NS);
        TimeBase editRate = parseEditRate(root.getChildText(EDIT_RATE, CORE_NS));
        Composition composition = new Composition(title, editRate);
        var segmentList = root.getChild(SEGMENT_LIST, CORE_NS);
        var segments = segmentList.getChildren(SEGMENT, CORE_NS);
        for (Element segment : segments) {
            composition.addSegment(parseSegment(segment));
        }
        return composition;
    }

    private Composition.Segment2 parseSegment(Element segment) {
        Composition.Segment2 segment2 = new Composition.Segment2();
        var sequenceList = segment.getChild(SEQUENCE_LIST, CORE_NS);
        // The image sequence is added before the audio sequences, so index 0 of every segment
        // holds it and the audio sequences follow in document order; ImfPlaylist relies on these
        // positions to line up sequences from different segments into tracks.
        segment2.addSequence(parseSequence(sequenceList.getChild(MAIN_IMAGE_SEQUENCE, SEQUENCE_NS)));
        var mainAudioSequences = sequenceList.getChildren(MAIN_AUDIO_SEQUENCE, SEQUENCE_NS);
        for (Element mainAudioSequence : mainAudioSequences) {
            segment2.addSequence(parseSequence(mainAudioSequence));
        }
        return segment2;
    }

    private Composition.Sequence parseSequence(Element sequence) {
        Composition.Sequence sequence2 = new Composition.Sequence(SEQUENCE_TYPES.get(sequence.getName()));
        var resources = sequence.getChild(RESOURCE_LIST, CORE_NS).getChildren(RESOURCE, CORE_NS);
        for (Element resource : resources) {
            sequence2.addResource(parseResource(resource));
        }
        return sequence2;
    }

    private Composition.Resource2 parseResource(Element resource) {
        TimeBase editRate = parseEditRate(resource.getChildText(EDIT_RATE, CORE_NS));
        // The defaults passed to getLong are 0 for EntryPoint and SourceDuration and 1 for
        // RepeatCount.
        long entryPoint = getLong(resource.getChild(ENTRY_POINT, CORE_NS), 0L);
        long sourceDuration = getLong(resource.getChild(SOURCE_DURATION, CORE_NS), 0L);
        long repeatCount = getLong(resource.getChild(REPEAT_COUNT, CORE_NS), 1L);
        UUID trackfileId = parseUuid(resource.getChild(TRACK_FILE_ID, CORE_NS));
        return new Composition.Resource2(editRate, entryPoint, sourceDuration, repeatCount, trackfileId);
    }

    private UUID parseUuid(Element element) {
        // The text goes through TextUtils.removePrefix with "urn:uuid:" before UUID.fromString,
        // which throws IllegalArgumentException for text that is not in UUID form.
        return UUID.fromString(TextUtils.removePrefix(element.getText(), "urn:uuid:"));
    }

    private TimeBase parseEditRate(String text) {
        // the edit rate text holds two space-separated numbers, passed on in reverse order
        String[] values = text.split(" ");
        // Example: "24 1" splits into ["24", "1"] and gives TimeBase.of(1, 24); the split is on a
        // single space, so two spaces in a row leave an empty part and Long.parseLong throws
        // NumberFormatException.
        return TimeBase.of(Long.parseLong(values[1]), Long.parseLong(values[0]));
    }

    @SneakyThrows
    private static String requireRelativePath(String path) {
        // The backslash-to-slash copy is used only for the checks; the original path is returned
        // unchanged.
        String normalized = path.replace('\\', '/');
        // Rejects a leading slash, a drive prefix such as "C:" and any ".." segment. For example
        // "media\..\x.mxf" becomes "media/../x.mxf" and fails, while "media/x.mxf" passes.
        if (normalized.startsWith("/")
                || normalized.matches("^[A-Za-z]:.*")
                || Arrays.asList(normalized.split("/")).contains("..")) {
            throw new ValueParseException(PATH + " element must hold a path relative to the package folder: " + path);
        }
        return path;
    }

    @SneakyThrows
    private static Element requireChild(Element parent, String name, Namespace ns) {
        Element child = parent.getChild(name, ns);
        if (child == null) {
            throw new ValueParseException(name + " element is missing");
        }
        return child;
    }
}
