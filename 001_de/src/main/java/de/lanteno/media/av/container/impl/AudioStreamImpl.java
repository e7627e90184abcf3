/*
 * Audio stream whose values come from an AudioStreamBuilder: the shared stream fields go to
 * DefaultStream, and the audio fields are copied from the builder's getters. validate() then
 * checks them. The codec is exposed as a StreamCodec through a cast of the stored codec.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;

public class AudioStreamImpl extends DefaultStream implements AudioStream {

	private int sampleRate;
	private SampleFormat sampleFormat;
	private ChannelLayout channelLayout;
	private int numFramesPerPacket;
	private int bitsPerSample;

	AudioStreamImpl(AudioStreamBuilder builder) {
		super(builder, MediaType.AUDIO);
		this.sampleRate = builder.getSampleRate();
		this.sampleFormat = builder.getSampleFormat();
		this.channelLayout = builder.getChannelLayout();
		this.numFramesPerPacket = builder.getNumFramesPerPacket();
		this.bitsPerSample = builder.getBitsPerSample();
		// Called last so the checks see the copied audio fields. A sample rate of zero or below
		// throws IllegalArgumentException, and no stream is returned.
		validate();
	}

	@Override
	protected void validate() {
		super.validate();
		Preconditions.checkArgument(sampleRate > 0, "Sample rate must be >0 but was: %s", sampleRate);
	}

	@Override
	public int getSampleRate() {
		return this.sampleRate;
	}

	@Override
	public SampleFormat getSampleFormat() {
		return this.sampleFormat;
	}

	@Override
	public ChannelLayout getChannelLayout() {
		return this.channelLayout;
	}

	@Override
	public int getNumFramesPerPacket() {
		return this.numFramesPerPacket;
	}

	@Override
	public StreamCodec getStreamCodec() {
		// Throws ClassCastException when the stored codec is not a StreamCodec; getCodecType()
		// goes through this same cast.
		return (StreamCodec) super.getCodecType();
	}

	@Override
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	@Override
	public String toString() {
		return "AudioStream[" + describeFields() + ", sampleRate=" + sampleRate + ", sampleFormat=" + sampleFormat +
		       ", channelLayout=" + channelLayout + ", numFramesPerPacket=" + numFramesPerPacket +
		       "]";
	}

	@Override
	public Codec2 getCodecType() {
		return this.getStreamCodec();
	}
}
