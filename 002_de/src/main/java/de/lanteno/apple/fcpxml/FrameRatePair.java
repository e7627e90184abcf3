/*
 * Pairs two timestamps, which TimelineConverter fills with a track's adjusted start and its
 * duration, with a list of channel numbers.
 */
package de.lanteno.apple.fcpxml;

import de.lanteno.media.av.common.Timestamp2;

import java.util.ArrayList;
import java.util.List;

public class FrameRatePair {

	private final Timestamp2 sourceRate;
	private final Timestamp2 targetRate;
	private List<Integer> channels;
	
	public FrameRatePair(Timestamp2 sourceRate, Timestamp2 targetRate) {
		this.sourceRate = sourceRate;
		this.targetRate = targetRate;
		channels = new ArrayList<>();
	}
	
	public Timestamp2 getSourceRate()
	{
		return sourceRate;
	}
	public Timestamp2 getTargetRate()
	{
		return targetRate;
	}
	/**
	 * Stores the given list itself, replacing the empty default.
	 */
	public void setChannels(List<Integer> channels)
	{
		this.channels = channels;
	}
	
	public List<Integer> getChannels()
	{
		return channels;
	}
	
	
}
