/*
 * Collects container properties in a mutable AVContainerImpl and turns them into a separate
 * MediaContainer. Setters write straight into the state object inherited from AbstractBuilder, and
 * from() fills that state by copying every property of an existing container. The inherited
 * build() first runs validate() and then calls copyInto() again to copy the state into a new
 * AVContainerImpl. The built container therefore gets its own streams list, and later setter calls
 * on the builder do not change it. createStreamBuilder() picks a stream builder from a stream
 * interface type.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;

import java.util.ArrayList;
import java.util.List;

public class AVContainerBuilder extends AbstractBuilder<AVContainerImpl, MediaContainer> {

	public AVContainerBuilder() {
		super(new AVContainerImpl());
	}
	
	@Override
	public AVContainerBuilder from(MediaContainer source) {
		
		// The cast narrows the inherited return type so callers can keep chaining this class's
		// setters; it holds because super.from returns this.
		return (AVContainerBuilder)super.from(source);
	}
	
	/**
	 * Runs both for from(), with the builder state as target, and for build(), with a fresh
	 * instance as target.
	 */
	@Override
	protected MediaContainer copyInto(MediaContainer source, AVContainerImpl target) {
		target.format = source.getFormat();
		target.bitRate = source.getBitRate();
		target.duration  = source.getDuration();
		target.startTime = source.getStartTime();
		target.acquisitionTimestamp = source.getAcquisitionTimestamp();
		target.timecode = source.getTimecode();
		// The list is copied so that source and target never share one list object.
		target.streams = new ArrayList<>(source.getStreams());
		target.formatName = source.getFormatName();
		target.formatLongName = source.getFormatLongName();
		target.materialPackageId = source.getMaterialPackageId();
		target.operationalPatternLabel = source.getOperationalPatternLabel();
		return target;
	}
	
	
	public AVContainerBuilder setFormat(de.lanteno.media.codec.ContainerFormat format) {
		state.format = format;
		return this;
	}


	/** the bitrate of the container. -1 for unknown */
	public AVContainerBuilder setBitRate(long bitRate) {
		state.bitRate = bitRate;
		return this;
	}
	
	public AVContainerBuilder setDuration(TimeValue duration) {
		Preconditions.checkNotNull(duration, "duration is null");
		// Three cases pass: an invalid value, an indefinite one, or a finite one not below zero. A
		// finite duration of minus one second throws IllegalArgumentException, while
		// TimeValue.INVALID, the field's default, is accepted.
		Preconditions.checkArgument(!duration.isValid()
				|| duration.isIndefinite()
				|| (duration.isFinite() && !duration.isLessThan(TimeValue.ZERO)),
				"duration %s is invalid", duration);
		state.duration = duration;
		return this;
	}


	public AVContainerBuilder setStartTime(TimeValue startTime) {
		// Null is rejected here, and validate() rejects a null start time again; the state starts
		// at TimeValue.ZERO.
		Preconditions.checkNotNull(startTime, "start time is null");
		state.startTime = startTime;
		return this;
	}


	public AVContainerBuilder setAcquisitionTimestamp(long acquisitionTimestamp) {
		state.acquisitionTimestamp = acquisitionTimestamp;
		return this;
	}


	/** a tc for this file */
	public AVContainerBuilder setTimecode(Timecode timecode) {
		state.timecode = timecode;
		return this;
	}


	public AVContainerBuilder setMaterialPackageId(String materialPackageId) {
		state.materialPackageId = materialPackageId;
		return this;
	}


	public AVContainerBuilder setOperationalPatternLabel(String operationalPatternLabel) {
		state.operationalPatternLabel = operationalPatternLabel;
		return this;
	}


	public AVContainerBuilder setStreams(List<de.lanteno.media.av.streams.Stream2> streams) {
		// Stored as given, but build() copies it into a new ArrayList, so changes to the caller's
		// list after build() do not reach the built container.
		state.streams = streams;
		return this;
	}


	public AVContainerBuilder setFormatName(String formatName) {
		state.formatName = formatName;
		return this;
	}


	public AVContainerBuilder setFormatLongName(String formatLongName) {
		state.formatLongName = formatLongName;
		return this;
	}
	
	
	/**
	 * Maps a stream interface to a new builder by exact class equality, so a subtype is rejected.
	 * AudioStream gives AudioStreamBuilder, VideoStream gives VideoStreamBuilder, MetaStream gives
	 * SubtitleStreamBuilder and TextStream gives DataStreamBuilder; any other type, or null,
	 * throws IllegalArgumentException.
	 */
	public <T>T createStreamBuilder(Class<? extends de.lanteno.media.av.streams.Stream2> streamType) {
		
		BaseStreamBuilder b = null;
		if(AudioStream.class.equals(streamType)) {
			b = new AudioStreamBuilder();
		} else if(VideoStream.class.equals(streamType)){
			b = new VideoStreamBuilder();
		} else if(MetaStream.class.equals(streamType)){
			b = new SubtitleStreamBuilder();
		} else if(TextStream.class.equals(streamType)){
			b = new DataStreamBuilder();
		} else {
			throw new IllegalArgumentException("illegal stream type: " + streamType);
		}
		// The cast is unchecked, so assigning the result to the wrong builder type fails only at
		// the caller, with a ClassCastException.
		return (T)b;
	}


	/** {@inheritDoc} */
	@Override
	protected void validate() {

		// Runs before build() copies anything: format, a non-empty streams list, duration and
		// start time must be set, else IllegalStateException. Bit rate, timecode and the string
		// fields may stay unset.
		Preconditions.checkState(state.format != null, "No format set");
		Preconditions.checkState(state.streams != null, "No streams set");
		Preconditions.checkState(!state.streams.isEmpty(), "Streams empty");
		Preconditions.checkState(state.duration != null, "No duration set");
		Preconditions.checkState(state.startTime != null, "No startTime set");
	}
}
