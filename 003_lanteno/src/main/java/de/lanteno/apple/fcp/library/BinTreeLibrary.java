/*
 * Copies a bin tree into a Library2 by walking it recursively. Root folders become root bins,
 * top-level items become library clips, and each folder's subfolders and files become nested bins
 * and clips. Each MediaItem becomes a MediaClip that carries its metadata, markers, subclips and
 * tracks. Enum values cross between the two models by constant name.
 */
package de.lanteno.apple.fcp.library;

import de.lanteno.apple.bin.BinFolder;
import de.lanteno.apple.bin.BinTree;
import de.lanteno.apple.bin.MediaItem;
import de.lanteno.apple.bin.TrackEntry;
import de.lanteno.apple.clip.MediaFormat;

/**
 * Hands a clip export's bin tree (apple.bin: the same clips, bins and markers under other names)
 * to the library that XmemlConverter writes.
 */
public final class BinTreeLibrary {

    private BinTreeLibrary() {
    }

    public static Library2 toLibrary(BinTree tree) {
        Library2 library = new Library2();
        // Root bins are added before top-level clips, each group in the order the tree lists it.
        tree.getFolders().forEach(folder -> library.addRootBin(toBin(folder)));
        tree.getItems().forEach(item -> library.addClip(toClip(item)));
        return library;
    }

    private static Bin toBin(BinFolder folder) {
        Bin bin = new Bin(folder.getName());
        // Recurses once per folder level, so nested folders keep their structure.
        folder.getChildren().forEach(child -> bin.addBin(toBin(child)));
        folder.getFiles().forEach(item -> bin.addClip(toClip(item)));
        return bin;
    }

    private static MediaClip toClip(MediaItem item) {
        MediaClip clip = new MediaClip(item.getId(), item.getName(), item.getUri());
        clip.setUuid(item.getUuid());
        clip.setDescription(item.getDescription());
        clip.setInPoint(item.getInPoint());
        clip.setOutPoint(item.getOutPoint());
        // Maps the policy by constant name. A name InsertMode lacks throws
        // IllegalArgumentException, and a null policy throws NullPointerException.
        clip.setImportAction(InsertMode.valueOf(item.getImportPolicy().name()));
        clip.setDuration(item.getDuration());
        clip.setDropFrame(item.isDropFrame());
        clip.setTimebase(item.getTimebase());
        clip.setTimecode(item.getTimecode());
        clip.setAngle(item.getAngle());
        clip.setReel(item.getReel());
        clip.setScene(item.getScene());
        clip.setTake(item.getTake());
        clip.setSelected(item.isSelected());
        // Markers are handed over as they are, without conversion.
        item.getMarkers().forEach(clip::addMarker);
        item.getSubclips().forEach(marker -> {
            // Each subclip becomes a segment that refers back to its parent clip. The position is
            // not a constructor argument, so it is set afterwards.
            ClipSegment segment = new ClipSegment(clip, marker.getName(), marker.getStartTime(), marker.getLength());
            segment.setPosition(marker.getPosition());
            clip.addSubclip(segment);
        });
        item.getTracks().forEach(track -> clip.addMediaStream(toTrack(track)));
        return clip;
    }

    private static TrackInfo toTrack(TrackEntry track) {
        MediaFormat format = track.getHandle();
        // Only video tracks use width, height and alpha type; every other track is built as audio
        // below. A null alpha type gives a null color mode, and any other value maps by name.
        if (track.isVideo()) {
            return new TrackInfo(TrackInfo.StreamKind.VIDEO, ImageFormat.ofColorMode(format.getWidth(), format.getHeight(),
                    format.getAlphaType() == null ? null : ImageFormat.ColorMode.valueOf(format.getAlphaType().name())));
        }
        // Audio tracks take the sample type by name, with null kept as null, together with the
        // sample rate and channel count.
        return new TrackInfo(TrackInfo.StreamKind.AUDIO, ImageFormat.ofBitDepth(
                format.getSampleType() == null ? null : ImageFormat.BitDepth.valueOf(format.getSampleType().name()),
                format.getSampleRate(), format.getChannelCount()));
    }
}
