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
 * Bin entry for one media file, with its streams, markers, track entries and clip metadata. The
 * name and description must be non-empty and the uri non-null.
 */
public class MediaItem {

    private final List<MediaStream> streams = new ArrayList<>();

    private final List<StreamInfo> markers = new ArrayList<>();

    private URI uri;

    private String name;

    private String description;

    private String path;

    private long timebaseValue = -1;

    private long timebaseScale = -1;

    private InsertMode importPolicy = InsertMode.ADDIFNOTFOUND;

    private String reelName;

    private long duration;

    private boolean online;

    private int channelCount;

    private List<TrackEntry> audioChannels = new ArrayList<>();

    private String tapeName;

    private String scene;

    private String take;

    private String notes;

    private Timecode timecode;

    private boolean enabled = true;

    /**
     * The factory sets this when any audio stream has a discrete channel type.
     */
    private boolean selected = false;

    protected MediaItem(final String name, final String description, final URI uri) {
        Preconditions.checkNotNull(uri);
        Checks.checkStringNotEmpty(name);
        Checks.checkStringNotEmpty(description);

        this.uri = uri;
        this.name = name;
        this.description = description;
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
        // Takes the last segment of the URI text, e.g. file:/media/clip.mov gives clip.mov.
        // Percent-escapes are kept as they are.
        return new File(this.uri.toString()).getName();
    }

    public String getUriString() {
        // Non-ASCII characters are percent-encoded here, e.g. ü becomes %C3%BC.
        return this.uri.toASCIIString();
    }

    String getFileId() {
        // Derived from the name, e.g. clip gives clip-fileID, so ids are as distinct as the names.
        return this.name + "-fileID";
    }

    public String getName2() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * Timebase values below 0 indicate that it has not been set.
     */
    public long getTimebaseValue() {
        return this.timebaseValue;
    }

    public void setTimebaseValue(final long timebaseValue) {
        this.timebaseValue = timebaseValue;
    }

    /**
     * Timebase values below 0 indicate that it has not been set.
     */
    public long getTimebaseScale() {
        return this.timebaseScale;
    }

    public void setTimebaseScale(final long timebaseScale) {
        this.timebaseScale = timebaseScale;
    }

    public InsertMode getImportPolicy() {
        return this.importPolicy;
    }

    public void setImportPolicy(final InsertMode importPolicy) {
        this.importPolicy = importPolicy;
    }

    public String getReelName() {
        return this.reelName;
    }

    public void setReelName(final String reelName) {
        this.reelName = reelName;
    }

    /**
     * Returns the live list, not a copy; the same holds for getMarkers and getAudioChannels.
     */
    public List<MediaStream> getStreams() {
        return streams;
    }

    public void addStream(final MediaStream stream) {
        this.streams.add(stream);
    }

    public List<StreamInfo> getMarkers() {
        return markers;
    }

    public void addMarker(final StreamInfo marker) {
        this.markers.add(marker);
    }

    public long getDuration() {
        return duration;
    }

    protected void setDuration(final long duration) {
        this.duration = duration;
    }

    public boolean isOnline() {
        return online;
    }

    protected void setOnline(final boolean online) {
        this.online = online;
    }

    public int getChannelCount() {
        return channelCount;
    }

    void setChannelCount(final int channelCount) {
        this.channelCount = channelCount;
    }

    public List<TrackEntry> getAudioChannels() {
        return audioChannels;
    }

    void addAudioChannel(final TrackEntry channel) {
        this.audioChannels.add(channel);
    }

    public String getTapeName() {
        return tapeName;
    }

    public void setTapeName(final String tapeName) {
        this.tapeName = tapeName;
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

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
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

        // Without a timecode, this formats a zero timecode at a rate read from channelCount. The
        // factory stores the fps there, e.g. 30 gives a zero timecode at 30 fps.
        return Timecode.ofSeconds(FrameRate.ofFloat(this.channelCount), 0.0).format();
    }

    protected long getTimecodeLength() {
        // 0 when no timecode has been set.
        return this.timecode != null ? this.timecode.getFrameCount() : 0;
    }
}
