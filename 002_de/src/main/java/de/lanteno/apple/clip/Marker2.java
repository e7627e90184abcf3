package de.lanteno.apple.clip;

/**
 * A named segment of a clip: its start and its duration in frames of the clip's timebase, with a
 * comment. A duration of 0 marks a single point.
 */
public class Marker2 {

    private final String name;
    private final String comment;
    private final long start;
    private final long duration;

    public Marker2(String name, String comment, long start, long duration) {
        this.name = name;
        this.comment = comment;
        this.start = start;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }
}
