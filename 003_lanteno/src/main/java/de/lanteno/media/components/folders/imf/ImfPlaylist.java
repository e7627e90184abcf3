/*
 * Presents one composition playlist as a clip, resolving track file ids to files through the asset
 * map's id-to-path lookup and the folder root. buildTracks lays out tracks by sequence position,
 * and getPrimary joins each track's files and stacks the tracks as layers. getSecondaries lists
 * every referenced track file once, and the first image resource serves as thumbnail and sole
 * proxy. Nothing is cached; each call rebuilds its result from the composition.
 */
package de.lanteno.media.components.folders.imf;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.content.Path2;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.imf.Composition.Resource2;
import de.lanteno.media.components.folders.imf.Composition.Segment2;
import de.lanteno.media.components.folders.imf.Composition.Sequence;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ImfPlaylist extends Clip2 {
    private Composition composition;
    private AssetMap assetMap;

    public ImfPlaylist(MediaContainer container, Composition composition, AssetMap assetMap) {
        super(container);
        this.composition = composition;
        this.assetMap = assetMap;
    }

    @Override
    public String getLabel() {
        return composition.getTitle();
    }

    /**
     * Expects at least one segment and no segment with more sequences than the first, since the
     * track count comes from the first segment and sequence i of every segment goes to track i.
     */
    private List<Track> buildTracks() {
        Map<UUID, String> pathsById = assetMap.getPathsById();
        List<Segment2> segments = composition.getSegments();

        // initialise tracks
        List<Track> tracks = new ArrayList<>();
        int trackCount = segments.get(0).getSequences().size();
        for (int i = 0; i < trackCount; i++) {
            tracks.add(new Track());
        }

        // process segments
        for (Segment2 segment : segments) {
            List<Sequence> sequences = segment.getSequences();
            for (int i = 0; i < sequences.size(); i++) {
                List<Resource2> resources = sequences.get(i).getResources();
                // process resources of sequence
                for (Resource2 resource : resources) {
                    String path = pathsById.get(resource.getTrackFileId());
                    RegularFile file = folder.getRoot().resolveFile(path);
                    TimeBase editRate = resource.getEditRate();
                    long entryPoint = resource.getEntryPoint();
                    long duration = resource.getSourceDuration();
                    RationalTime inPoint = RationalTime.of(entryPoint, editRate);
                    // outPoint is built from SourceDuration alone: with entry point 48 and
                    // duration 240, inPoint is 48 and outPoint is 240 units of the resource's edit
                    // rate.
                    RationalTime outPoint = RationalTime.of(duration, editRate);
                    long repeatCount = resource.getRepeatCount();
                    // One identical clip per repeat: a RepeatCount of 3 adds the clip three times
                    // in a row, and 0 adds none.
                    for (int counter = 0; counter < repeatCount; counter++) {
                        tracks.get(i).addClip(new Track.Clip(file, inPoint, outPoint));
                    }
                }
            }
        }

        return tracks;
    }

    @Override
    public RegularFile getPrimary() {
        // Each track becomes one file by concatenating its clips' files in order; only the files
        // are passed, so repeats show up as repeated files.
        List<RegularFile> trackFiles = buildTracks().stream()
                .map(track -> MediaConcat.concatenate(track.getClips().stream().map(Track.Clip::getFile).collect(Collectors.toList())))
                .collect(Collectors.toList());
        // The per-track files are combined as layers, with the image track first because of the
        // parser's sequence order.
        return MediaConcat.combineLayers(trackFiles);
    }

    @Override
    public List<RegularFile> getSecondaries() {
        // A set, so a track file used by several resources or segments is listed once; the list
        // order follows the HashSet, not the playlist.
        Set<RegularFile> trackFiles = new HashSet<>();
        Map<UUID, String> pathsById = assetMap.getPathsById();
        for (Segment2 segment : composition.getSegments()) {
            List<Sequence> sequences = segment.getSequences();
            for (int i = 0; i < sequences.size(); i++) {
                List<Resource2> resources = sequences.get(i).getResources();
                // process resources of sequence
                for (Resource2 resource : resources) {
                    String path = pathsById.get(resource.getTrackFileId());
                    trackFiles.add(folder.getRoot().resolveFile(path));
                }
            }
        }
        return Lists.newArrayList(trackFiles);
    }

    @Override
    public @Nonnull List<FsNode> getProxies() {
        RegularFile file = getThumbnail();
        return  (file != null) ? Collections.singletonList(file) : Collections.emptyList();
    }

    @Override
    public @Nullable RegularFile getThumbnail() {
        List<Segment2> segments = composition.getSegments();
        if(segments.size() == 0) {
            return null;
        }
        // find Main Image Sequence of first segment
        Sequence sequence = segments.get(0).getSequences().stream()
                .filter(seq -> seq.getType() == Sequence.SequenceType.MAIN_IMAGE_SEQUENCE)
                .findFirst()
                .orElse(null);
        if (sequence == null) {
            return null;
        }
        // take location of first track file
        List<Resource2> resources = sequence.getResources();
        if (resources.size() == 0) {
            return null;
        }
        // The first resource of the first segment's main image sequence names the thumbnail; no
        // segment, no image sequence or no resource gives null instead.
        String path = assetMap.getPathsById().get(resources.get(0).getTrackFileId());
        return folder.getRoot().resolveFile(path);
    }

    @Override
    public RegularFile getProxySecondary() {
        return null;
    }

    @Override
    public RegularFile getThumbnailFile() {
        return null;
    }

    public Path2 getSource() {
        return composition.getSource();
    }

    @Override
    public boolean hasSidecar() {
        // True as soon as any track holds more than one clip, for example one resource with
        // RepeatCount 2, or two resources in one sequence or across segments.
        return buildTracks().stream()
                .anyMatch(track -> track.getClips().size() > 1);
    }
}
