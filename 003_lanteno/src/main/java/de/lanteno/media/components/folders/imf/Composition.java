/*
 * Data model for a parsed composition playlist: a Composition holds a title, an edit rate and an
 * ordered list of segments. Each segment is an ordered list of typed sequences, and each sequence
 * is an ordered list of resources that point at track files by id. AssetMapParser fills it through
 * the add methods, ImfPackageReader then sets the source path, and ImfPlaylist reads it back. The
 * getters return the live lists, so changes made through them affect the model.
 */
package de.lanteno.media.components.folders.imf;

import de.lanteno.content.Path2;
import de.lanteno.media.av.time.TimeBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Composition {
    public static class Segment2 {
        private List<Sequence> sequences = new ArrayList<>();

        public void addSequence(Sequence sequence) {
            sequences.add(sequence);
        }

        public List<Sequence> getSequences() {
            return sequences;
        }
    }

    public static class Sequence {
        public enum SequenceType {
            MAIN_IMAGE_SEQUENCE,
            MAIN_AUDIO_SEQUENCE
        }

        /**
         * Null when the sequence element's name has no entry in the parser's type map.
         */
        private SequenceType type;
        private List<Resource2> resources = new ArrayList<>();

        public Sequence(SequenceType type) {
            this.type = type;
        }

        public void addResource(Resource2 resource) {
            resources.add(resource);
        }

        public SequenceType getType() {
            return type;
        }

        public List<Resource2> getResources() {
            return resources;
        }
    }

    public static class Resource2 {
        private TimeBase editRate;
        private long entryPoint;
        private long sourceDuration;
        /**
         * Number of times the resource is placed in a row; ImfPlaylist adds one clip per count, so
         * 0 leaves the resource out.
         */
        private long repeatCount;
        /**
         * Key into AssetMap.getPathsById that yields the track file's relative path.
         */
        private UUID trackFileId;

        public Resource2(TimeBase editRate, long entryPoint, long sourceDuration, long repeatCount, UUID trackFileId) {
            this.editRate = editRate;
            this.entryPoint = entryPoint;
            this.sourceDuration = sourceDuration;
            this.repeatCount = repeatCount;
            this.trackFileId = trackFileId;
        }

        public TimeBase getEditRate() {
            return editRate;
        }

        public long getEntryPoint() {
            return entryPoint;
        }

        public long getSourceDuration() {
            return sourceDuration;
        }

        public long getRepeatCount() {
            return repeatCount;
        }

        public UUID getTrackFileId() {
            return trackFileId;
        }
    }

    /**
     * Relative path of the playlist file inside the package; stays null until setSource is called.
     */
    private Path2 source;
    private String title;
    private TimeBase editRate;
    private List<Segment2> segments = new ArrayList<>();

    public Composition(String title, TimeBase editRate) {
        this.title = title;
        this.editRate = editRate;
    }

    public String getTitle() {
        return title;
    }

    public TimeBase getEditRate() {
        return editRate;
    }

    public void addSegment(Segment2 segment) {
        segments.add(segment);
    }

    public List<Segment2> getSegments() {
        return segments;
    }

    public Path2 getSource() {
        return source;
    }

    public void setSource(Path2 source) {
        this.source = source;
    }
}
