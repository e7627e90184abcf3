package de.lanteno.apple.fcpxml;

import de.lanteno.apple.clip.AudioTrack;
import de.lanteno.apple.clip.RatedRange;
import de.lanteno.apple.clip.PlainRange;
import de.lanteno.apple.clip.KeywordClip;
import com.google.common.collect.Lists;

import de.lanteno.base.Named2;
import de.lanteno.media.av.time.TimeValue;

import java.util.List;

/**
 * A clip in an event group. Format, asset and timing are fixed at construction, while metadata,
 * markers, audio ranges, keywords and ratings can change.
 */
public class Clip implements Named2 {

	private String name;
	private final VideoFormat format;
	private final MediaSource assetResource;
	private final TimeValue duration;
	private final AudioTrack videoRange;
	private final List<PlainRange> markers = Lists.newArrayList();
	private final List<AudioTrack> audioRanges = Lists.newArrayList();
	private final List<KeywordClip> tracks = Lists.newArrayList();
	private final List<RatedRange> ratings = Lists.newArrayList();
	private String title;
	private String creator;
	private String comments;
	private String copyright;
	private String reel;
	private String scene;
	private String shot;
	private String angle;
	
	
	/**
	 * The video range is null for an asset-clip, which plays its whole asset.
	 */
	public Clip(String name, VideoFormat format, MediaSource assetResource, TimeValue duration, AudioTrack videoRange) {
		this.name = name;
		this.format = format;
		this.assetResource = assetResource;
		this.duration = duration;
		this.videoRange = videoRange;
	}
	
	@Override
    public String getName()
    {
	    return name;
    }

	public void setName(String name)
	{
		this.name = name;
	}

	public VideoFormat getFormat() {
		return format;
	}
	
	public MediaSource getAssetResource() {
		return assetResource;
	}

	public TimeValue getDuration()
	{
		return duration;
	}

	public AudioTrack getVideoRange()
	{
		return videoRange;
	}

	/** A null marker, as a mark without start reads, is skipped. */
	public void addMarker(PlainRange marker) 
	{
		if (marker != null) {
			markers.add(marker);
		}
	}

	/**
	 * Returns a copy. Changing it does not affect the clip; use addMarker.
	 */
	public List<PlainRange> getMarkers()
	{
		return Lists.newArrayList(markers);
	}

	public void addKeyword(KeywordClip track) {
		tracks.add(track);
	}

	/**
	 * Returns a copy. Changing it does not affect the clip; use addKeyword.
	 */
	public List<KeywordClip> getKeywords()
	{
		return Lists.newArrayList(tracks);
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getNote()
	{
		return comments;
	}

	public void setNote(String comments)
	{
		this.comments = comments;
	}

	public String getCopyright()
	{
		return copyright;
	}

	public void setCopyright(String copyright)
	{
		this.copyright = copyright;
	}

	public List<AudioTrack> getAudioRanges()
	{
		return audioRanges;
	}

	public void addAudioRange(AudioTrack range)
	{
		audioRanges.add(range);
	}

	public List<RatedRange> getRatings()
	{
		return ratings;
	}

	/** A null rating, as a mark without start reads, is skipped. */
	public void addRating(RatedRange rating)
	{
		if (rating != null) {
			ratings.add(rating);
		}
	}

	public String getReel()
	{
		return reel;
	}

	public void setReel(String reel)
	{
		this.reel = reel;
	}

	public String getScene()
	{
		return scene;
	}

	public void setScene(String scene)
	{
		this.scene = scene;
	}

	public String getShot()
	{
		return shot;
	}

	public void setShot(String shot)
	{
		this.shot = shot;
	}

	public String getAngle()
	{
		return angle;
	}

	public void setAngle(String angle)
	{
		this.angle = angle;
	}
	
	
	
}
