/*
 * Mutable holder of one clip's data, built by ClipFactory and kept by Library2 and Bin. Timing
 * fields (duration, drop frame, timebase, in and out points, timecode) are set through
 * package-private or protected setters. Descriptive fields have public setters. The marker,
 * subclip and comment lists are returned as they are, so callers can change them directly.
 */
package de.lanteno.apple.fcp.library;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.apple.bin.model.MediaStream;
import de.lanteno.base.EmptyChecks;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.Timecode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A clip entry with its source URI, metadata, markers, subclips and comments. Id, name and URI
 * are required at construction, and id and name must be non-empty.
 */
public class MediaClip {

    private final List<MediaStream> markers = new ArrayList<>();
    /**
     * Subclips of this clip
     */
    private final List<ClipSegment> subclips = new ArrayList<>();
    private final List<Comment2> comments = Lists.newArrayList();
    private URI uri;
    private String id;
    private String name;
    private String description;
    /**
     * -1 marks an unset point. ClipFactory sets these only for channel clips, to 1800 and 2100.
     */
    private long inPoint = -1L;
    private long outPoint = -1L;
    private InsertMode importAction = InsertMode.ADDIFNOTFOUND;
    private String uuid;
    /**
     * Duration and timebase stay 0 until metadata is applied, and also when frame rate resolution
     * fails.
     */
    private long duration;
    private boolean dropFrame;
    private int timebase;
    private List<TrackInfo> mediaStreams = new ArrayList<>();
    private String angle;
    private String reel;
    private String scene;
    private String take;
    private Timecode timecode;

    private boolean enabled = true;

    private boolean discreteStreams = false;

    private boolean selected = false;

    /**
     * The checks run before any field is assigned, and a null URI throws NullPointerException from
     * Guava.
     */
    protected MediaClip(String id, String name, URI uri) {
        Preconditions.checkNotNull(uri);
        EmptyChecks.requireNonEmptyString(id);
        EmptyChecks.requireNonEmptyString(name);
        this.uri = uri;
        this.id = id;
        this.name = name;
    }

    boolean isEnabled() {
        return enabled;
    }

    public boolean hasDiscreteStreams() {
        return discreteStreams;
    }

    public void setDiscreteStreams(boolean discreteStreams) {
        this.discreteStreams = discreteStreams;
    }

    public URI getUri() {
        return uri;
    }

    public String getFileName() {
        // Takes the last path segment of the URI string without decoding it. For example,
        // file:/media/a%20b.mov gives a%20b.mov.
        return new File(uri.toString()).getName();
    }

    public String getAsciiUri() {
        // Non-ASCII characters come back percent-encoded.
        return uri.toASCIIString();
    }

    /**
     * The master clip's id, which subclips name as their master.
     */
    public String getClipId() {
        return id;
    }

    String getFileId() {
        // Derived from the id, so unique clip ids give unique file ids. For example, id A gives
        // A-fileID.
        return id + "-fileID";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getInPoint() {
        return inPoint;
    }

    public void setInPoint(long inPoint) {
        this.inPoint = inPoint;
    }

    public long getOutPoint() {
        return outPoint;
    }

    public void setOutPoint(long outPoint) {
        this.outPoint = outPoint;
    }

    InsertMode getImportAction() {
        return importAction;
    }

    public void setImportAction(InsertMode importAction) {
        this.importAction = importAction;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<MediaStream> getMarkers() {
        // This is the live list, so adding to it has the same effect as addMarker.
        return markers;
    }

    public void addMarker(MediaStream marker) {
        markers.add(marker);
    }

    public List<ClipSegment> getSubclips() {
        return subclips;
    }

    public void addSubclip(ClipSegment subclip) {
        subclips.add(subclip);
    }

    public long getDuration() {
        return duration;
    }

    protected void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isDropFrame() {
        return dropFrame;
    }

    protected void setDropFrame(boolean dropFrame) {
        this.dropFrame = dropFrame;
    }

    public int getTimebase() {
        return timebase;
    }

    void setTimebase(int timebase) {
        this.timebase = timebase;
    }

    protected List<TrackInfo> getMediaStreams() {
        return mediaStreams;
    }

    void addMediaStream(TrackInfo mediaStream) {
        this.mediaStreams.add(mediaStream);
    }

    public String getAngle() {
        return angle;
    }

    public void setAngle(String angle) {
        this.angle = angle;
    }

    public String getReel() {
        return reel;
    }

    public void setReel(String reel) {
        this.reel = reel;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getTake() {
        return take;
    }

    public void setTake(String take) {
        this.take = take;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void addComment(Comment2 comment) {
        this.comments.add(comment);
    }

    public List<Comment2> getComments() {
        return comments;
    }

    void setTimecode(Timecode timecode) {
        this.timecode = timecode;
    }

    String getTimecodeText() {
        if (timecode != null) {
            return timecode.format();
        } else {
            // With no timecode, this formats a zero timecode at the clip's timebase. For example,
            // timebase 30 gives the zero timecode at 30 frames per second.
            return Timecode.ofTicks(FrameRate.ofFloat(this.timebase), 0).format();
        }
    }

    protected long getTimecodeFrames() {
        // Returns 0 when no timecode is set, which matches the zero start used by getTimecodeText.
        return timecode != null ? timecode.getFrameCount() : 0;
    }
}
