package de.lanteno.apple.bin.model;

/**
 * A named range of a media item, in frames of the item's timebase, with a description. A duration
 * of 0 marks a single point.
 */
public class MediaStream {

    private final String name;
    private final String description;
    private final long startFrame;
    private final long duration;

    public MediaStream(String name, String description, long startFrame, long duration) {
        this.name = name;
        this.description = description;
        this.startFrame = startFrame;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getStartFrame() {
        return startFrame;
    }

    public long getDuration() {
        return duration;
    }

    /** Equal values are one marker, so a clip keeps each marker once. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaStream)) {
            return false;
        }
        MediaStream other = (MediaStream) o;
        return startFrame == other.startFrame && duration == other.duration
                && java.util.Objects.equals(name, other.name) && java.util.Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, description, startFrame, duration);
    }
}
