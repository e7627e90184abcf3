package de.lanteno.apple.fcpxml;

import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * A media source entry of a project. getId returns its name.
 */
public class MediaSource implements Identifiable {
	private final String name;
	private final URI uri;
	private final String bundleId;
	private final String label;
	private final int trackCount;
	private String note;
	
	/**
	 * Throws NullPointerException for a null name, uri or label.
	 */
	public MediaSource(String name, String bundleId, URI uri, String label, int trackCount) {
		Preconditions.checkNotNull(name);
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(label);
		Preconditions.checkNotNull(trackCount);
		this.bundleId = bundleId;
		this.name = name;
		this.uri = uri;
		this.label = label;
		this.trackCount = trackCount;
	}
	
	@Override
    public String getId()
    {
	    return name;
    }
	
	public URI getUri() {
		return uri;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	public String getLabel()
	{
		return label;
	}

	public int getTrackCount()
	{
		return trackCount;
	}



	/**
	 * Name, label and note play no part in this comparison. Two entries with different names can
	 * therefore count as the same source.
	 */
	public boolean isSameSource(MediaSource other)
    {
	    if (uri != other.getUri()) {
	    	return false;
	    }
	    if (!bundleId.equals(other.getBundleId())) {
	    	return false;
	    }
	    if (trackCount != other.getTrackCount()) {
	    	return false;
	    }
	    return true;
    }



	public String getNote()
	{
		return note;
	}



	public void setNote(String note)
	{
		this.note = note;
	}
	
}
