package de.lanteno.apple.fcpxml;

import com.google.common.collect.Lists;

import de.lanteno.base.Named2;
import de.lanteno.media.av.common.Timestamp2;

import java.util.List;

/**
 * A clip in a sequence group. Format, source and timing are fixed at construction, while metadata,
 * markers and tracks can change.
 */
public class Clip implements Named2 {

	private final String name;
	private final VideoFormat format;
	private final MediaSource source;
	private final Timestamp2 rate;
	private final FrameRatePair frameRange;
	/**
	 * The array is stored and returned as passed, so the caller and the clip share it.
	 */
	private final FrameRatePair channelMappings[];
	private final List<ConnectedFilePair> markers = Lists.newArrayList();
	private final List<FilePair> tracks = Lists.newArrayList();
	private String title;
	private String creator;
	private String comments;
	private String copyright;
	private String keywords;
	
	
	/**
	 * TimelineConverter keeps names unique within a SequenceGroup.
	 */
	public Clip(String name, VideoFormat format, MediaSource source, Timestamp2 rate, FrameRatePair frameRange, FrameRatePair channelMappings[]) {
		this.name = name;
		this.format = format;
		this.source = source;
		this.rate = rate;
		this.frameRange = frameRange;
		this.channelMappings = channelMappings;
	}
	
	@Override
    public String getName()
    {
	    return name;
    }

	public VideoFormat getFormat() {
		return format;
	}
	
	public MediaSource getSource() {
		return source;
	}

	public Timestamp2 getRate()
	{
		return rate;
	}

	public FrameRatePair getFrameRange()
	{
		return frameRange;
	}

	public FrameRatePair[] getChannelMappings()
	{
		return channelMappings;
	}

	public void addMarker(ConnectedFilePair marker) 
	{
		markers.add(marker);
	}

	/**
	 * Returns a copy. Changing it does not affect the clip; use addMarker.
	 */
	public List<ConnectedFilePair> getMarkers()
	{
		return Lists.newArrayList(markers);
	}

	public void addTrack(FilePair track) {
		tracks.add(track);
	}

	/**
	 * Returns a copy. Changing it does not affect the clip; use addTrack.
	 */
	public List<FilePair> getTracks()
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

	public String getComments()
	{
		return comments;
	}

	public void setComments(String comments)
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

	public String getKeywords()
	{
		return keywords;
	}

	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}
	
	
	
}
