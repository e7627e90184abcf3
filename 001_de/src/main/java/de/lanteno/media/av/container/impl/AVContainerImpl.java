/*
 * Holds the properties of a media container as plain fields and serves them through the
 * MediaContainer getters. The class has no setters; AVContainerBuilder in the same package writes
 * the protected fields directly through copyInto(). The stream queries filter the streams list by
 * instanceof at each call rather than keeping separate lists. unwrap() and getAdapterTypes() throw
 * UnsupportedOperationException on every call.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.collect.IterableUtils;

import java.util.ArrayList;
import java.util.List;

public class AVContainerImpl implements MediaContainer {

	/**
	 * Null until set; AVContainerBuilder.validate() refuses to build without it.
	 */
	protected ContainerFormat format;

	/** the bitrate of the container. -1 for unknown */
	protected long bitRate = -1;

	/** the duration of the container */
	protected de.lanteno.media.av.time.TimeValue duration = de.lanteno.media.av.time.TimeValue.INVALID;

	/**
	 * Defaults to TimeValue.ZERO, unlike duration, which defaults to TimeValue.INVALID.
	 */
	protected de.lanteno.media.av.time.TimeValue startTime = de.lanteno.media.av.time.TimeValue.ZERO;

	/**
	 * Stays -1 when no acquisition time has been set.
	 */
	protected long acquisitionTimestamp = -1;

	/** a tc for this file */
	protected Timecode timecode;
	
	protected String formatName;

	protected String formatLongName;

	protected String materialPackageId;

	protected String operationalPatternLabel;

	/**
	 * Null until set; a container made by AVContainerBuilder.build() holds its own non-empty copy
	 * of the list.
	 */
	protected List<Stream2> streams;
	
	
	/** {@inheritDoc} */
	@Override
	public ContainerFormat getFormat() {
		return format;
	}
	

	@Override
	public long getAcquisitionTimestamp() {
		return acquisitionTimestamp;
	}


	@Override
	public String getFormatName() {
		return formatName;
	}


	@Override
	public String getFormatLongName() {
		return formatLongName;
	}


	@Override
	public TimeValue getDuration() {
		return duration;
	}


	@Override
	public TimeValue getStartTime() {
		return startTime;
	}


	@Override
	public long getBitRate() {
		return bitRate;
	}


	@Override
	public Timecode getTimecode() {
		return timecode;
	}
	

	@Override
	public List<Stream2> getStreams() {
		return streams;
	}


	@Override
	public VideoStream getMainVideoStream() {
		// Searches the streams with an instanceof predicate and casts the match;
		// getMainAudioStream works the same way for audio.
		return (VideoStream)IterableUtils.find(getStreams(), Predicates.instanceOf(VideoStream.class));
	}


	@Override
	public AudioStream getMainAudioStream() {
		return (AudioStream)IterableUtils.find(getStreams(), Predicates.instanceOf(AudioStream.class));
	}


	@Override
	public List<VideoStream> getVideoStreams() {
		
		// A new list on each call, in the order of the streams list, so changing it does not touch
		// the container; a null streams list throws NullPointerException at the loop.
		List<VideoStream> result = new ArrayList<>();
		for(Stream2 streamImpl : getStreams()) {
			if(streamImpl instanceof VideoStream) {
				result.add((VideoStream)streamImpl);
			}
		}
		return result;
	}


	@Override
	public List<AudioStream> getAudioStreams() {

		List<AudioStream> result = new ArrayList<>();
		for(Stream2 streamImpl : getStreams()) {
			if(streamImpl instanceof AudioStream) {
				result.add((AudioStream)streamImpl);
			}
		}
		return result;
	}

	
	@Override
	public String getMaterialPackageId() {
		return materialPackageId;
	}
	
	
	@Override
	public String getOperationalPatternLabel() {
		return operationalPatternLabel;
	}
	

	@Override
	public <E> E unwrap(Class<E> type) {
		throw new UnsupportedOperationException("Extensions not implemented");
	}


	@Override
	public ImmutableList<Class<?>> getAdapterTypes() {
		throw new UnsupportedOperationException("Extensions not implemented");
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AVContainer [format=");
		builder.append(format);
		builder.append(", bitRate=");
		builder.append(bitRate);
		builder.append(", duration=");
		builder.append(duration);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", acquisitionTimestamp=");
		builder.append(acquisitionTimestamp);
		builder.append(", timecode=");
		builder.append(timecode);
		builder.append(", streams=");
		builder.append(streams);
		builder.append(", materialPackageID=");
		builder.append(materialPackageId);
		builder.append("]");
		return builder.toString();
	}

}
