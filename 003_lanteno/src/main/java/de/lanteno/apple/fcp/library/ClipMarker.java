package de.lanteno.apple.fcp.library;

import java.util.Objects;

/**
 * A named marker of a clip with an optional comment, its in point and duration in frames. Two markers with the
 * same values are equal, so a clip keeps each marker once.
 */
public class ClipMarker {

    private final String name;
    private final String comment;
    private final long inPoint;
    private final long duration;

    public ClipMarker(String name, String comment, long inPoint, long duration) {
        this.name = name;
        this.comment = comment;
        this.inPoint = inPoint;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public long getInPoint() {
        return inPoint;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClipMarker)) {
            return false;
        }
        ClipMarker other = (ClipMarker) o;
        return inPoint == other.inPoint && duration == other.duration && Objects.equals(name, other.name)
                && Objects.equals(comment, other.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, comment, inPoint, duration);
    }
}
