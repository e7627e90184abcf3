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
 * A clip entry with its source URI, metadata, markers and comments. Name, project and URI are
 * required at construction, and name and project must be non-empty.
 */
public class MediaClip {

    private final List<MediaStream> tracks = new ArrayList<>();
    /**
     * Markers within video
     */
    private final List<ClipSegment> markers = new ArrayList<>();
    private final List<Comment2> comments = Lists.newArrayList();
    private URI uri;
    private String name;
    private String project;
    private String reelName;
    /**
     * A value of -1 means the in or out point has not been set.
     */
    private long inPoint = -1L;
    private long outPoint = -1L;
    /**
     * New clips default to adding the clip only when it is not found.
     */
    private InsertMode importAction = InsertMode.ADDIFNOTFOUND;
    private String description;
    private long fileSize;
    private boolean offline;
    private int channelCount;
    private List<TrackInfo> mediaStreams = new ArrayList<>();
    private String scene;
    private String camera;
    private String reel;
    private String take;
    private Timecode timecode;

    private boolean enabled = true;

    private boolean markedForExport = false;

    private boolean selected = false;

    protected MediaClip(String name, String project, URI uri) {
        Preconditions.checkNotNull(uri);
        EmptyChecks.requireNonEmptyString(name);
        EmptyChecks.requireNonEmptyString(project);
        this.uri = uri;
        this.name = name;
        this.project = project;
    }

    boolean isEnabled() {
        return enabled;
    }

    public boolean isMarkedForExport() {
        return markedForExport;
    }

    public void setMarkedForExport(boolean markedForExport) {
        this.markedForExport = markedForExport;
    }

    public URI getUri() {
        return uri;
    }

    public String getFileName() {
        // Takes the last path segment of the URI string. For example, file:/a/b/clip.mov gives
        // clip.mov.
        return new File(uri.toString()).getName();
    }

    public String getAsciiUri() {
        return uri.toASCIIString();
    }

    /**
     * The master clip's id, which subclips name as their master: the clip's name.
     */
    public String getClipId() {
        return name;
    }

    String getFileId() {
        // Derived from the name, so unique clip names give unique file ids. For example, name A
        // gives A-fileID.
        return name + "-fileID";
    }

    public String getName2() {
        return name;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getReelName() {
        return reelName;
    }

    public void setReelName(String reelName) {
        this.reelName = reelName;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so changes made by callers affect this clip.
     */
    public List<MediaStream> getTracks() {
        return tracks;
    }

    public void addTrack(MediaStream track) {
        tracks.add(track);
    }

    /**
     * Returns the live list, so changes made by callers affect this clip.
     */
    public List<ClipSegment> getMarkers() {
        return markers;
    }

    public void addMarker(ClipSegment marker) {
        markers.add(marker);
    }

    public long getFileSize() {
        return fileSize;
    }

    protected void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isOffline() {
        return offline;
    }

    protected void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int getChannelCount() {
        return channelCount;
    }

    void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    /**
     * Returns the live list, so changes made by callers affect this clip.
     */
    protected List<TrackInfo> getMediaStreams() {
        return mediaStreams;
    }

    void addMediaStream(TrackInfo mediaStream) {
        this.mediaStreams.add(mediaStream);
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getCamera() {
        return camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }

    public String getReel() {
        return reel;
    }

    public void setReel(String reel) {
        this.reel = reel;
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

    /**
     * Returns the live list, so changes made by callers affect this clip.
     */
    public List<Comment2> getComments() {
        return comments;
    }

    void setTimecode(Timecode timecode) {
        this.timecode = timecode;
    }

    String getTimecodeText() {
        // Without a timecode, a zero-frame timecode is formatted instead.
        if (timecode != null) {
            return timecode.format();
        } else {
            return Timecode.ofTicks(FrameRate.ofFloat(this.channelCount), 0).format();
        }
    }

    protected long getTimecodeFrames() {
        // Returns zero when no timecode was set.
        return timecode != null ? timecode.getFrameCount() : 0;
    }
}
