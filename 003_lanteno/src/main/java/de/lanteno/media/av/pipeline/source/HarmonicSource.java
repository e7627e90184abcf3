/*
 * Generates a tone with overtones by running several SinSource generators side by side and
 * averaging their output sample by sample. prepare must run before produce: it builds the
 * generator list and re-registers the fundamental's matching tracks under a harmonics URI. The
 * first generator is the configured fundamental itself, and each later one is a copy at an integer
 * multiple of its frequency, shifted by decay dB per step. Each produce call pulls one frame from
 * every generator and returns the first end-of-stream signal it meets. Otherwise it mixes the
 * payloads into one buffer built from the first generator's frame.
 */
package de.lanteno.media.av.pipeline.source;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.builder.StreamBuilderFactory;
import de.lanteno.media.av.pipeline.ElementType2;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class HarmonicSource extends PipelineElement implements ElementType2 {
	
	/**
	 * Template generator: its settings are copied into every other harmonic, and this same
	 * instance produces the first harmonic.
	 */
	private final Attribute2<SinSource> fundamental;
	
	/**
	 * Number of generators including the fundamental; 3 gives 1x, 2x and 3x the fundamental
	 * frequency.
	 */
	private final Attribute2<Integer> numHarmonics;
	/**
	 * Level change in dB added once per harmonic step.
	 */
	private final Attribute2<Integer> decay;
	
	/**
	 * Filled by prepare; index 0 is the fundamental.
	 */
	private List<SinSource> sources;
	
	
	{
		fundamental = Attributes2.create("fundamental", new SinSource(), false, SinSource.class, this);
		numHarmonics = Attributes2.create("numHarmonics", 1, false, Integer.class, this);
		decay = Attributes2.create("decay", 0, false, Integer.class, this);
	}
	
	@Override
	public void prepare() {
		
		sources = new ArrayList<>(numHarmonics.getValue());

		for (int i = 1; i <= numHarmonics.getValue(); i++) {
			addHarmonic(i);
		}
		
		StreamConfigurator configurator = getStreamView();
		
		// Each fundamental track passing this element's stream filter is copied with its index
		// kept and registered again under a harmonics URI.
		for (Track t : fundamental.getValue().getStreamsMatching(getStreamFilter().getValue())) {
			StreamBuilder builder = StreamBuilderFactory.create(t);
			builder.setUri(harmonicsUri(t.getIndex()));
			configurator.addStream(builder.build());
		}
		
	}
	
	/**
	 * Builds an opaque URI from scheme de.lanteno.pipeline and scheme-specific part
	 * harmonics,track=<id>; the checked URISyntaxException is rethrown unchecked.
	 */
	private URI harmonicsUri(int id) {
		try {
			return new URI("de.lanteno.pipeline", "harmonics,track=" + id,
					null);
		} catch (URISyntaxException e1) {
			throw new RuntimeException(e1);
		}
	}

	private void addHarmonic(int i) {
		final SinSource prev = fundamental.getValue();
		
		final SinSource s;
		
		// Harmonic 1 reuses the fundamental instance, so the fundamental is prepared here and its
		// state is shared.
		if (i == 1) {
			s = prev;
		} else {
			
			s = new SinSource();
			// With 440 Hz at -6 dBFS and decay -3, harmonic 3 gets 1320 Hz and -6 + 2 * (-3) = -12
			// dBFS.
			s.getFrequency().setValue(prev.getFrequency().getValue() * i);
			s.getDbFS().setValue(prev.getDbFS().getValue() + (i - 1) * decay.getValue());
			
			// Format, layout, duration and block size are copied so every generator emits buffers
			// of the same shape, which averageBuffers relies on.
			s.getChannelLayout().setValue(prev.getChannelLayout().getValue());
			s.getDuration().setValue(prev.getDuration().getValue());
			s.getNumSamples().setValue(prev.getNumSamples().getValue());
			s.getSampleFormat().setValue(prev.getSampleFormat().getValue());
			s.getSampleRate().setValue(prev.getSampleRate().getValue());
		}
		
		s.prepare();

		sources.add(s);
	}

	@Override
	protected MediaBuffer produce() {
		return mixHarmonics();
	}

	public MediaBuffer mixHarmonics() {
		
		List<ByteBuffer> buffers = new ArrayList<>(sources.size());
		
		MediaBufferBuilder mbb = null;
		
		for (SinSource s : sources) {
			MediaBuffer nextFrame = s.produce();
			// One generator ending ends the mix; its EOS buffer is passed on unchanged.
			if (FlowControl.isEos(nextFrame))
				return nextFrame;

			if (mbb == null) {
				// The builder comes from the first generator's frame, so the mix keeps that
				// frame's pts and metadata; only the payload is replaced below.
				mbb = MediaBufferBuilder.from(nextFrame);
			}
			
			buffers.add(nextFrame.getBuffer(0));
		}
		
		ByteBuffer b = averageBuffers(buffers);
		
		mbb.setBuffers(b);
		
		return mbb.build();
	}

	private ByteBuffer averageBuffers(List<ByteBuffer> buffers) {
		
		// Output size comes from the fundamental's block size and its first audio track, not from
		// the incoming buffers.
		long audioTrackPacketSizeBytes = AudioFrames.bytesForFrames(fundamental.getValue().getNumSamples().getValue(), (Picture) fundamental.getValue().getStreamsMatching(TrackPredicates.isAudioTrack()).get(0));
		ByteBuffer b = ByteBuffer.allocateDirect((int) audioTrackPacketSizeBytes).order(ByteOrder.nativeOrder());
		
		SampleFormat format = fundamental.getValue().getSampleFormat().getValue();

		switch (format) {
		case UNSIGNED_8_BIT:
			// Inputs are read with relative gets, so all advance in step; the loop length comes
			// from the first buffer's limit.
			for (int i = 0; i < buffers.get(0).limit(); i++) {
				int sum = 0;
				for (ByteBuffer nextBuffer : buffers)
					sum += nextBuffer.get() & 0xFF;

				b.put((byte) (sum / buffers.size()));
			}

			break;
		case SIGNED_16_BIT:
			// Two bytes per sample: samples 1000 and 3000 from two harmonics give (1000 + 3000) /
			// 2 = 2000.
			for (int i = 0; i < buffers.get(0).limit() / 2; i++) {
				int sum = 0;
				for (ByteBuffer nextBuffer : buffers)
					sum += nextBuffer.getShort();

				b.putShort((short) (sum / buffers.size()));
			}

			break;
		case SIGNED_32_BIT:
			// Integer division truncates each term, so three samples of 7 give 2 + 2 + 2 = 6.
			for (int i = 0; i < buffers.get(0).limit() / 4; i++) {
				int sum = 0;
				// each sample is divided before summing so the int sum cannot overflow
				for (ByteBuffer nextBuffer : buffers)
					sum += nextBuffer.getInt() / buffers.size();

				b.putInt(sum);
			}

			break;
		case FLOAT:
			for (int i = 0; i < buffers.get(0).limit() / 4; i++) {
				float sum = 0;
				for (ByteBuffer nextBuffer : buffers)
					sum += nextBuffer.getFloat();

				b.putFloat(sum / buffers.size());
			}

			break;
		// Other formats write nothing, so the flipped result is empty.
		default:
			break;

		}
		
		// Flip exposes just the written samples from position 0.
		b.flip();
		
		return b;
	}

	public Attribute2<SinSource> getFundamental() {
		return fundamental;
	}

	public Attribute2<Integer> getNumHarmonics() {
		return numHarmonics;
	}

	public Attribute2<Integer> getDecay() {
		return decay;
	}

}
