/*
 * Holds an offset and a duration as plain mutable longs, filled by chained setters or the static
 * of factory. MarkerDialog uses the offset for its start field and the duration as the upper bound
 * for both timecode fields and the duration check.
 */
package de.lanteno.mediatool.export2;

/**
 * Contains duration and offset number for the timecode fields in the marker dialog.
 */
public class MarkerContextInfo {

    private long duration;

    private long offset;

    /**
     * The factory takes offset first, then duration, while toString prints the duration first.
     */
    public static MarkerContextInfo of(long offset, long duration) {
        return new MarkerContextInfo()
                .setOffset(offset)
                .setDuration(duration);
    }

    public MarkerContextInfo setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public MarkerContextInfo setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkerContextInfo{");
        sb.append("duration=").append(duration);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
