/*
 * Generates a pure sine tone as interleaved PCM audio for one track. prepare must run first: it
 * turns the optional duration into a sample budget, rejects planar formats and registers an audio
 * track whose time base is one tick per sample. Each produce call then fills one buffer of up to
 * numSamples sample frames. The oscillator phase and pts carry across calls, so consecutive
 * buffers join without gaps. It returns an end-of-stream buffer once the budget is spent or when
 * the stream filter rejects the track.
 */
package de.lanteno.media.av.pipeline.source;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.pipeline.ElementType2;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SinSource extends PipelineElement implements ElementType2 {

	private Attribute2<Integer> frequency;
	
	private Attribute2<Integer> sampleRate;
	private Attribute2<SampleFormat> sampleFormat;

	/**
	 * Sample frames per produced buffer.
	 */
	private Attribute2<Integer> numSamples;
	
	/**
	 * Optional total length; null means samples are produced without end.
	 */
	private Attribute2<RationalTime> duration;
	
	/**
	 * Peak level in dB relative to full scale; 0 gives full amplitude.
	 */
	private Attribute2<Integer> dbFS;
	
	private Attribute2<Integer> streamIndex;
	
	/**
	 * Oscillator position in cycles, kept in [0, 1) and carried between buffers.
	 */
	private float phase = 0;
	
	/**
	 * Start time of the next buffer to be produced.
	 */
	private RationalTime pts = RationalTime.ZERO;
	
	private Attribute2<MediaFormat> channelLayout;
	
	private Picture outStream;
	/**
	 * Sample frames still to produce when a duration is set; stays -1 unless prepare derives a
	 * positive count.
	 */
	private long samplesToPlay = -1;
	
	
	{
		frequency = Attributes2.create("frequency", 440, false, Integer.class, this);
		sampleRate = Attributes2.create("sampleRate", 48000, false, Integer.class, this);
		sampleFormat = Attributes2.create("sampleFormat", SampleFormat.SIGNED_16_BIT, false, SampleFormat.class, this);
		numSamples = Attributes2.create("numSamples", 1024, false, Integer.class, this);
		duration = Attributes2.create("duration", null, false, RationalTime.class, this);
		channelLayout = Attributes2.create("acl", ChannelLayout2.MONO_1_0, false, MediaFormat.class, this);
		dbFS = Attributes2.create("dbFS", -6, false, Integer.class, this);
		streamIndex = Attributes2.create("streamIndex", 0, false, Integer.class, this);
	}

	public SinSource() {
		super();
	}

	@Override
	public String toString() {
		return "SinSource [frequency=" + frequency + ", sampleRate=" + sampleRate + ", sampleFormat=" + sampleFormat
				+ ", numSamples=" + numSamples + ", duration=" + duration + ", dbFS=" + dbFS + ", phase=" + phase
				+ ", pts=" + pts + ", acl=" + channelLayout + ", outStream=" + outStream + ", samplesToPlay=" + samplesToPlay +  "]";
	}

	@Override
	public void prepare() {
		if (duration.getValue() != null) {
			// Rescaling to ticks of 1/sampleRate counts samples, e.g. 1/2 s at 48000 Hz gives
			// 24000; zero or less leaves samplesToPlay at -1, which produce treats as used up.
			RationalTime countAudioTime = duration.getValue().rescale(sampleRate.getValue());
			if (countAudioTime.ticks > 0) {
				samplesToPlay = countAudioTime.ticks;
			}
		}
		
		// writeSamples puts each frame's channels back to back, so planar layouts cannot be
		// produced.
		if (sampleFormat.getValue().isPlanar())
			throw new IllegalStateException("only interleaved sample formats supported, requested " + sampleFormat.getValue());
		
		AudioStreamBuilder b = new AudioStreamBuilder();
		// Bit rate is sampleRate times bits per sample, e.g. 48000 * 16 = 768000, with no factor
		// for the channel count.
		b.setBitRate(sampleRate.getValue() * sampleFormat.getValue().getBitsPerSample());
		b.setSampleRate(sampleRate.getValue());
		b.setChannelLayout(channelLayout.getValue());
		b.setCodec(toSampleFormatId());
		b.setDuration(duration.getValue());
		b.setFramesPerPacket(1);
		b.setIndex(streamIndex.getValue());
		b.setSampleFormat(sampleFormat.getValue());
		b.setStartTime(RationalTime.ZERO);
		// A time base of 1/sampleRate makes one tick equal one sample.
		b.setTimeBase(TimeBase.of(1L, sampleRate.getValue()));
	
		b.setUri(sinUri());
		
		b.setSourceIndex(0);
		
		outStream = b.buildAudioStream();
		
		pts.plus(outStream.getDurationPts());

		getStreamView().addStream(outStream);
	}

	/**
	 * FLOAT and SIGNED_32_BIT both map to PCM_32; any other format yields null.
	 */
	private AudioCodec toSampleFormatId() {
		AudioCodec id = null;
		
		switch (getSampleFormat().getValue()) {
		case FLOAT:
			id = StreamCodec.PCM_32;
			break;
		case SIGNED_16_BIT:
			id = StreamCodec.PCM_16;
			break;
		case SIGNED_32_BIT:
			id = StreamCodec.PCM_32;
			break;
		case UNSIGNED_8_BIT:
			id = StreamCodec.PCM_8;
			break;
		default:
			break;
		}
		
		return id;
	}

	@Override
	protected MediaBuffer produce() {
		
		// When the stream filter rejects the track, every call yields end of stream and no samples
		// are generated.
		if (!getStreamFilter().getValue().apply(outStream)) {
			return FlowControl.createEos(outStream);
		}
		
		// Sized for a full block even when the duration leaves fewer samples; the flip below
		// limits the buffer to what was written.
		ByteBuffer b = ByteBuffer.allocateDirect((int) AudioFrames.bytesForFrames(numSamples.getValue(), outStream)).order(ByteOrder.nativeOrder());
		// Phase advance per sample in cycles, e.g. 440 / 48000 ≈ 0.00917.
		double phaseIncrement = (float) frequency.getValue() / (float) sampleRate.getValue(); 
		
		long samplesThisBuffer = numSamples.getValue();
		if (getDuration().getValue() != null) {
			// The budget is spent block by block: 24000 samples at 1024 per block give 23 full
			// blocks, one of 448, then end of stream.
			if (samplesToPlay <= 0) {
				return FlowControl.createEos(outStream);
			}
			samplesThisBuffer = Math.min(samplesThisBuffer, samplesToPlay);
			samplesToPlay -= samplesThisBuffer; 
		}
		
		for (int i = 0; i < samplesThisBuffer; i++) {
			writeSamples(b);
			// Wrapping the phase into [0, 1) keeps the float precise over long runs.
			phase = (float) ((phase + phaseIncrement) % 1.0);
		}
		
		b.flip();
		
		MediaBufferBuilder mbb = new MediaBufferBuilder().setBuffers(b);
		// This buffer takes the current pts, then pts advances by the samples written, e.g.
		// 1024/48000 s, so the next buffer starts where this one ends.
		mbb.setPts(pts);
		pts = pts.plus(RationalTime.ofRational(samplesThisBuffer, sampleRate.getValue()));
		
		mbb.setMetadata(Track.class, outStream);

		return mbb.build();
	}

	private void writeSamples(ByteBuffer b) {
		SampleFormat format = getSampleFormat().getValue();
		
		double sine = Math.sin(2*Math.PI*phase);
		
		int blockSize = channelLayout.getValue().trackCount();
		
		// dBFS becomes a linear factor 10^(dB/20): -6 gives about 0.501.
		double scalingForDbFS = Math.pow(10, dbFS.getValue() / 20d);
		
		switch (format) {
		case UNSIGNED_8_BIT:
			// Unsigned 8-bit is centred at 0x80 with amplitude 127, so at 0 dBFS a peak reaches
			// 255 and a trough 1.
			byte u8 = (byte) (0x80L + scalingForDbFS * 127L * sine);
			// The same value is written once per channel, forming one interleaved sample frame.
			while (blockSize-- > 0) {
				b.put(u8);
			}
			break;
		case SIGNED_16_BIT:
			short s16 = (short) (scalingForDbFS * Short.MAX_VALUE * sine);
			while (blockSize-- > 0) { 
				b.putShort(s16);
			}
			break;
		case SIGNED_32_BIT:
			int s32 = (int) (scalingForDbFS * Integer.MAX_VALUE * sine);
			while (blockSize-- > 0)
				b.putInt(s32);
			break;
		case FLOAT:
			float f = (float) (scalingForDbFS * sine);
			while (blockSize-- > 0)
				b.putFloat(f);
		default:
			break;
		}
	}

	public Attribute2<Integer> getFrequency() {
		return frequency;
	}

	public Attribute2<Integer> getSampleRate() {
		return sampleRate;
	}

	public Attribute2<SampleFormat> getSampleFormat() {
		return sampleFormat;
	}

	public Attribute2<Integer> getNumSamples() {
		return numSamples;
	}

	public Attribute2<MediaFormat> getChannelLayout() {
		return channelLayout;
	}

	public Attribute2<RationalTime> getDuration() {
		return duration;
	}
	
	public Attribute2<Integer> getDbFS() {
		return dbFS;
	}

	public Attribute2<Integer> getStreamIndex() {
		return streamIndex;
	}
	
	/**
	 * Opaque URI with scheme-specific part sinsource,track=<streamIndex>; the checked exception is
	 * rethrown unchecked.
	 */
	public URI sinUri() {
		try {
			return new URI("de.lanteno.pipeline", "sinsource,track=" + streamIndex.getValue(),
					null);
		} catch (URISyntaxException e1) {
			throw new RuntimeException(e1);
		}
	}

}
