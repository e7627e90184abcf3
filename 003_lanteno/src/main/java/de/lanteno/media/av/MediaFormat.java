/*
 * Named media format exposing its tracks, with static conversions from names and numeric ids and
 * back. Each lookup tries a single ChannelLayout2 first and falls back to a ChannelLayoutSet.
 */
package de.lanteno.media.av;

import com.google.common.collect.ImmutableList;

import de.lanteno.base.Named2;
import de.lanteno.media.codec.ChannelType;

public interface MediaFormat extends Named2
{
	@Override
	String getName();
	ImmutableList<ChannelType> getTracks();
	int trackCount();

	/**
	 * The channel count, which is the plane count of planar audio; the name the audio callers use.
	 */
	default int getPlaneCount()
	{
		return trackCount();
	}

	static MediaFormat fromName(String name)
	{
		// Null yields null without trying either lookup.
		if (name == null)
		{
			return null;
		}
		MediaFormat result = ChannelLayout2.fromDescription(name);
		if (result == null)
		{
			result = ChannelLayoutSet.parse(name);
		}
		return result;
	}

	static MediaFormat fromId(long id)
	{
		// Zero, which toId returns for formats of any other type, maps back to null.
		if (id == 0)
		{
			return null;
		}
		MediaFormat result = ChannelLayout2.fromChannelMask(id);
		if (result == null)
		{
			result = ChannelLayoutSet.fromMask(id);
		}
		return result;
	}

	static long toId(MediaFormat mediaFormat)
	{
		// Only these two types have an id; any other type, or null, gives 0.
		if (mediaFormat instanceof ChannelLayout2)
		{
			return ((ChannelLayout2) mediaFormat).getChannelMask();
		}
		else if (mediaFormat instanceof ChannelLayoutSet)
		{
			return ((ChannelLayoutSet) mediaFormat).getMask();
		}
		else
		{
			return 0;
		}
	}
}
