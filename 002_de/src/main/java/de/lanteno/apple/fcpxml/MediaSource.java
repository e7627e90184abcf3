package de.lanteno.apple.fcpxml;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.TimeValue;

import java.net.URI;

/**
 * An asset resource of a project: the media file, its format id and audio rate, and the optional
 * start, duration and camera name.
 */
public class MediaSource implements Identifiable {
	private final String id;
	private final URI uri;
	private final String name;
	private final String format;
	private final int audioRate;
	private TimeValue start = TimeValue.ZERO;
	private TimeValue duration;
	private String cameraName;
	
	/**
	 * Throws NullPointerException for a null id, uri or format.
	 */
	public MediaSource(String id, String name, URI uri, String format, int audioRate) {
		Preconditions.checkNotNull(id);
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(format);
		Preconditions.checkNotNull(audioRate);
		this.name = name;
		this.id = id;
		this.uri = uri;
		this.format = format;
		this.audioRate = audioRate;
	}
	
	@Override
    public String getId()
    {
	    return id;
    }
	
	public URI getUri() {
		return uri;
	}

	public String getName()
	{
		return name;
	}

	public String getFormat()
	{
		return format;
	}

	public int getAudioRate()
	{
		return audioRate;
	}

	public TimeValue getStart()
	{
		return start;
	}

	public void setStart(TimeValue start)
	{
		this.start = start;
	}

	public TimeValue getDuration()
	{
		return duration;
	}

	public void setDuration(TimeValue duration)
	{
		this.duration = duration;
	}



	/**
	 * Id, format and camera name play no part in this comparison. Two entries with different ids
	 * can therefore count as the same source.
	 */
	public boolean isSameSource(MediaSource other)
    {
	    if (!uri.equals(other.getUri())) {
	    	return false;
	    }
	    if (!name.equals(other.getName())) {
	    	return false;
	    }
	    if (audioRate != other.getAudioRate()) {
	    	return false;
	    }
	    return true;
    }



	public String getCameraName()
	{
		return cameraName;
	}



	public void setCameraName(String cameraName)
	{
		this.cameraName = cameraName;
	}
	
}
