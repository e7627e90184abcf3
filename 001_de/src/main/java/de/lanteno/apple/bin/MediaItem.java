/*
 * Mutable record of one media file in a bin: a fixed URI and id, an editable name and description,
 * in and out points, clip metadata such as reel, scene and take, and the timing fields duration,
 * dropFrame, timebase and timecode. MediaItemFactory fills timing and tracks through the
 * package-private and protected setters, while markers, subclips and tracks are appended through
 * add methods and exposed as live lists. getTimecodeString and getTimecodeLength read the
 * timecode, and when it is absent they fall back to the timebase or to zero.
 */
package de.lanteno.apple.bin;

import com.google.common.base.Preconditions;

import de.lanteno.apple.bin.model.MediaStream;
import de.lanteno.base.Checks;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.Timecode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Bin entry for one media file, with its markers, subclips, track entries and clip metadata. The
 * id and name must be non-empty and the uri non-null.
 */
public class MediaItem {

    private final List<MediaStream> markers = new ArrayList<>();

    private final List<StreamInfo> subclips = new ArrayList<>();

    private URI uri;

    private String id;

    private String name;

    private String description;

    private long inPoint = -1;

    private long outPoint = -1;

    /**
     * New items use ADDIFNOTFOUND until setImportPolicy changes it.
     */
    private InsertMode importPolicy = InsertMode.ADDIFNOTFOUND;

    private String uuid;

    /**
     * Tick count at the item's rate; MediaItemFactory stores ticks converted to the resolved frame
     * rate, or a fixed 3901 for stream pairs.
     */
    private long duration;

    private boolean dropFrame;

    /**
     * Holds frames per second, not a tick scale; getTimecodeString turns it into a FrameRate.
     */
    private int timebase;

    private List<TrackEntry> tracks = new ArrayList<>();

    private String angle;

    private String reel;

    private String scene;

    private String take;

    private Timecode timecode;

    private boolean enabled = true;

    /**
     * MediaItemFactory sets this to true when an audio stream has a discrete channel.
     */
    private boolean selected = false;

    /**
     * The checks run before any field is assigned; a null uri throws NullPointerException, and id
     * and name go through Checks.checkStringNotEmpty.
     */
    protected MediaItem(final String id, final String name, final URI uri) {
        Preconditions.checkNotNull(uri);
        Checks.checkStringNotEmpty(id);
        Checks.checkStringNotEmpty(name);

        this.uri = uri;
        this.id = id;
        this.name = name;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public URI getUri() {
        return this.uri;
    }

    public String getFileName() {
        // Takes the last path segment of the URI text, e.g. file:/media/clip.mov gives clip.mov;
        // percent escapes in the URI are kept as written.
        return new File(this.uri.toString()).getName();
    }

    public String getUriString() {
        // Unlike getUri().toString(), non-ASCII characters come back percent-encoded.
        return this.uri.toASCIIString();
    }

    String getFileId() {
        // Derived from the id, e.g. clip gives clip-fileID, so file ids are as distinct as the ids.
        return this.id + "-fileID";
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Values below 0 indicate that it has not been set.
     */
    public long getInPoint() {
        return this.inPoint;
    }

    public void setInPoint(final long inPoint) {
        this.inPoint = inPoint;
    }

    /**
     * Values below 0 indicate that it has not been set.
     */
    public long getOutPoint() {
        return this.outPoint;
    }

    public void setOutPoint(final long outPoint) {
        this.outPoint = outPoint;
    }

    public InsertMode getImportPolicy() {
        return this.importPolicy;
    }

    public void setImportPolicy(final InsertMode importPolicy) {
        this.importPolicy = importPolicy;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the live list, not a copy; the same holds for getSubclips and getTracks.
     */
    public List<MediaStream> getMarkers() {
        return markers;
    }

    public void addMarker(final MediaStream marker) {
        this.markers.add(marker);
    }

    public List<StreamInfo> getSubclips() {
        return subclips;
    }

    public void addSubclip(final StreamInfo subclip) {
        this.subclips.add(subclip);
    }

    public long getDuration() {
        return duration;
    }

    protected void setDuration(final long duration) {
        this.duration = duration;
    }

    public boolean isDropFrame() {
        return dropFrame;
    }

    protected void setDropFrame(final boolean dropFrame) {
        this.dropFrame = dropFrame;
    }

    public int getTimebase() {
        return timebase;
    }

    void setTimebase(final int timebase) {
        this.timebase = timebase;
    }

    public List<TrackEntry> getTracks() {
        return tracks;
    }

    /**
     * Package-private, so tracks are added only by code in this package, such as MediaItemFactory.
     */
    void addTrack(final TrackEntry track) {
        this.tracks.add(track);
    }

    public String getAngle() {
        return angle;
    }

    public void setAngle(final String angle) {
        this.angle = angle;
    }

    public String getReel() {
        return reel;
    }

    public void setReel(final String reel) {
        this.reel = reel;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(final String scene) {
        this.scene = scene;
    }

    public String getTake() {
        return take;
    }

    public void setTake(final String take) {
        this.take = take;
    }

    public Timecode getTimecode() {
        return this.timecode;
    }

    void setTimecode(final Timecode timecode) {
        this.timecode = timecode;
    }

    String getTimecodeString() {
        if (this.timecode != null) {
            return this.timecode.format();
        }

        // Without a timecode, this formats a zero timecode at a rate read from timebase. The
        // factory stores the fps there, e.g. 30 gives a zero timecode at 30 fps.
        return Timecode.ofSeconds(FrameRate.ofFloat(this.timebase), 0.0).format();
    }

    protected long getTimecodeLength() {
        // A missing timecode counts as a length of 0 frames.
        return this.timecode != null ? this.timecode.getFrameCount() : 0;
    }
}
