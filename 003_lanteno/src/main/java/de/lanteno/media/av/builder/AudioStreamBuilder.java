/*
 * Collects audio parameters on top of the shared StreamBuilder fields and turns them into an
 * AudioStreamImpl. Values arrive through setters or copyFromStream. build and buildAudioStream
 * both pass the builder to the impl constructor, which reads every getter and then validates.
 * Because the impl keeps its own fields, later setter calls leave earlier results unchanged.
 */
package de.lanteno.media.av.builder;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;

/**
 * Builds audio tracks exposed through Picture.
 */
public class AudioStreamBuilder extends StreamBuilder {

	private int sampleRate;
	private SampleFormat sampleFormat;
	private MediaFormat channelLayout;
	private int framesPerPacket;
	private int sampleSize;
	private String language;

	public Picture buildAudioStream() {
		return new AudioStreamImpl(this);
	}
	
	/**
	 * Rejects any track that is not a Picture with IllegalArgumentException before changing any
	 * state. It then lets StreamBuilder.copyFrom take the shared fields and copies the five audio
	 * values read from the Picture getters.
	 */
	public AudioStreamBuilder copyFromStream(Track vStream) {
		Preconditions.checkArgument(vStream instanceof Picture);
		super.copyFrom(vStream);
		Picture vstream = (Picture) vStream;
		this.sampleRate = vstream.getSampleRate();
		this.sampleFormat = vstream.getSampleFormat();
		this.channelLayout = vstream.getChannelLayout();
		this.framesPerPacket = vstream.getFramesPerPacket();
		this.sampleSize = vstream.getSampleSize();
		return this;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public AudioStreamBuilder setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		return this;
	}

	public SampleFormat getSampleFormat() {
		return sampleFormat;
	}

	public AudioStreamBuilder setSampleFormat(SampleFormat sampleFormat) {
		this.sampleFormat = sampleFormat;
		return this;
	}

	public MediaFormat getChannelLayout() {
		return channelLayout;
	}

	public AudioStreamBuilder setChannelLayout(MediaFormat channelLayout) {
		this.channelLayout = channelLayout;
		return this;
	}

	public int getFramesPerPacket() {
		return framesPerPacket;
	}

	public AudioStreamBuilder setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
		return this;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public AudioStreamBuilder setFramesPerPacket(int framesPerPacket) {
		this.framesPerPacket = framesPerPacket;
		return this;
	}
	
	public String getLanguage() {
		return language;
	}

	public AudioStreamBuilder setLanguage(String language) {
		this.language = language;
		return this;
	}

	@Override
	public Track build() {
		return buildAudioStream();
	}

	/**
	 * Routes the generic entry point through the Picture check in copyFromStream, so callers
	 * holding a plain StreamBuilder get the same validation.
	 */
	@Override
	public StreamBuilder copyFrom(Track track) {
		return copyFromStream(track);
	}


	public static class AudioStreamImpl extends StreamBuilder.StreamImpl implements Picture {

		private int sampleRate;
		private SampleFormat sampleFormat;
		private MediaFormat channelLayout;
		private int framesPerPacket;
		private int sampleSize;
		private String language;

		/**
		 * Private, so only code in AudioStreamBuilder can create instances, here through
		 * buildAudioStream. validate runs last, after every field is copied, because it reads
		 * sampleRate.
		 */
		private AudioStreamImpl(AudioStreamBuilder builder) {
			super(builder, MediaType.AUDIO);
			sampleRate = builder.getSampleRate();
			sampleFormat = builder.getSampleFormat();
			channelLayout = builder.getChannelLayout();
			framesPerPacket = builder.getFramesPerPacket();
			sampleSize = builder.getSampleSize();
			language = builder.getLanguage();
			validate();
		}

		@Override
		protected void validate() {
			super.validate();
			// A builder whose sampleRate was never set still holds 0 and fails here, so build
			// throws IllegalArgumentException; a rate of 48000, for example, passes.
			Preconditions.checkArgument(sampleRate > 0, "Sample rate must be >0 but was: %s", sampleRate);
		}

		@Override
		public int getSampleRate() {
			return sampleRate;
		}

		@Override
		public SampleFormat getSampleFormat() {
			return sampleFormat;
		}

		@Override
		public MediaFormat getChannelLayout() {
			return channelLayout;
		}

		@Override
		public int getFramesPerPacket() {
			return framesPerPacket;
		}

		@Override
		public AudioCodec getAudioCodec() {
			// Casts the codec held by the base class, so a codec that is not an AudioCodec raises
			// ClassCastException here and in getCodec, which delegates to this method.
			return (AudioCodec) super.getCodec();
		}

		@Override
		public int getSampleSize() {
			return sampleSize;
		}
		
		@Override
		public String getLanguage() {
			return language;
		}

		@Override
		public String toString() {
			return "AudioStream[" + describeFields() + ", sampleRate=" + sampleRate + ", sampleFormat=" + sampleFormat
					+ ", channelLayout=" + channelLayout + ", numFramesPerPacket=" + framesPerPacket + "]";
		}

		@Override
		public Codec2 getCodec() {
			return getAudioCodec();
		}

	}
}
