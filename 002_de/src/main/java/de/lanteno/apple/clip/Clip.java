/*
 * Models one media file as a clip. The id, title and file are fixed and checked at construction.
 * Timing, readiness, streams and descriptive metadata are filled in later through setters. The
 * protected setters for duration, readiness, frame count and streams are reached from code in the
 * same package, such as ClipFactory. The segment and stream lists are returned live, so callers
 * share them with the clip.
 */
package de.lanteno.apple.clip;

import com.google.common.base.Preconditions;

import de.lanteno.apple.bin.InsertMode;
import de.lanteno.base.Checks;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.Timecode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Clip {

    /**
     * The list is final but handed out as is by getSegments, so markers added through that list
     * and through addSegment end up in the same place.
     */
    private final List<Marker2> segments = new ArrayList<>();

    private File file;
    private String id;
    private String title;
    /**
     * Both times read -1 until a setter runs; the template path sets both, the media path sets
     * only the start.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * Clips start with InsertMode.ADDIFNOTFOUND unless setAddMode is called.
     */
    private InsertMode addMode = InsertMode.ADDIFNOTFOUND;

    private String label;

    private long duration;
    private boolean ready;
    private int frameCount;
    private List<MediaStream> streams = new ArrayList<>();

    private String mediaType;

    private String sourceName;

    private String extension;

    private String checksum;

    private Timecode timebase;

    /**
     * The checks run before any field is set, so a null file fails with Guava's
     * NullPointerException and no partly built clip results.
     */
    protected Clip(String id, String title, File file) {

        Preconditions.checkNotNull(file);
        Checks.checkStringNotEmpty(id);
        Checks.checkStringNotEmpty(title);

        this.file = file;
        this.id = id;
        this.title = title;
    }

    public File getFile() {
        return file;
    }

    /**
     * Derived on each call rather than stored: an id of "clip1" gives "clip1-fileID".
     */
    public String getFileId() {
        return id + "-fileID";
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public InsertMode getAddMode() {
        return addMode;
    }

    public void setAddMode(InsertMode addMode) {
        this.addMode = addMode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Marker2> getSegments() {
        return segments;
    }

    public void addSegment(Marker2 marker) {
        segments.add(marker);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Protected so that only the same package and subclasses can set the probed duration.
     */
    protected void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isReady() {
        return ready;
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getFrameCount() {
        return frameCount;
    }

    protected void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * Returns the live list, so additions here show in the clip.
     */
    protected List<MediaStream> getStreams() {
        return streams;
    }

    protected void addStream(MediaStream stream) {
        this.streams.add(stream);
    }

    protected String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    protected String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    protected String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    protected String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setTimebase(Timecode timebase) {
        this.timebase = timebase;
    }

    // without an explicit timebase, a zero value at the clip's frame rate is used
    protected String getTimecode() {
        return timebase != null ? timebase.format() : Timecode.ofSeconds(FrameRate.ofFloat((float) frameCount), 0.0D).format();
    }

    /**
     * Returns 0 ticks when no timebase was set, matching the zero fallback in getTimecode.
     */
    protected long getTimebaseTicks() {
        return timebase != null ? timebase.getFrameCount() : 0;
    }
}
