package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A clip of an FCPXML event: its format and asset, duration, video and audio ranges, note,
 * markers, keywords, ratings and the reel, scene, shot and angle metadata.
 */
public class FcpxmlAssetClip {

    private String name;
    private final FormatResource format;
    private final AssetResource assetResource;
    private final TimeValue duration;
    private final AudioTrack videoRange;
    private final List<AudioTrack> audioRanges = new ArrayList<>();
    private final List<PlainRange> markers = new ArrayList<>();
    private final List<KeywordClip> keywords = new ArrayList<>();
    private final List<RatedRange> ratings = new ArrayList<>();
    private String note;
    private String reel;
    private String scene;
    private String shot;
    private String angle;

    public FcpxmlAssetClip(String name, FormatResource format, AssetResource assetResource, TimeValue duration,
                           AudioTrack videoRange) {
        this.name = name;
        this.format = format;
        this.assetResource = assetResource;
        this.duration = duration;
        this.videoRange = videoRange;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FormatResource getFormat() {
        return format;
    }

    public AssetResource getAssetResource() {
        return assetResource;
    }

    public TimeValue getDuration() {
        return duration;
    }

    public AudioTrack getVideoRange() {
        return videoRange;
    }

    public List<AudioTrack> getAudioRanges() {
        return audioRanges;
    }

    public void addAudioRange(AudioTrack range) {
        audioRanges.add(range);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<PlainRange> getMarkers() {
        return markers;
    }

    /** A null marker, as a mark without start reads, is skipped. */
    public void addMarker(PlainRange marker) {
        if (marker != null) {
            markers.add(marker);
        }
    }

    public List<KeywordClip> getKeywords() {
        return keywords;
    }

    public void addKeyword(KeywordClip keyword) {
        keywords.add(keyword);
    }

    public List<RatedRange> getRatings() {
        return ratings;
    }

    /** A null rating, as a mark without start reads, is skipped. */
    public void addRating(RatedRange rating) {
        if (rating != null) {
            ratings.add(rating);
        }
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

    public String getShot() {
        return shot;
    }

    public void setShot(String shot) {
        this.shot = shot;
    }

    public String getAngle() {
        return angle;
    }

    public void setAngle(String angle) {
        this.angle = angle;
    }
}
