package de.lanteno.apple.clip;

import de.lanteno.apple.fcpxml.Identifiable;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;

/**
 * An asset resource of an FCPXML document: the media file, its format id and audio rate, and the
 * optional start, duration and camera name.
 */
public class AssetResource implements Identifiable {

    private final String id;
    private final String name;
    private final URI uri;
    private final String format;
    private final int audioRate;
    private TimeValue start = TimeValue.ZERO;
    private TimeValue duration;
    private String cameraName;

    public AssetResource(String id, String name, URI uri, String format, int audioRate) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.format = format;
        this.audioRate = audioRate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URI getUri() {
        return uri;
    }

    public String getFormat() {
        return format;
    }

    public int getAudioRate() {
        return audioRate;
    }

    public TimeValue getStart() {
        return start;
    }

    public void setStart(TimeValue start) {
        this.start = start;
    }

    public TimeValue getDuration() {
        return duration;
    }

    public void setDuration(TimeValue duration) {
        this.duration = duration;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }
}
