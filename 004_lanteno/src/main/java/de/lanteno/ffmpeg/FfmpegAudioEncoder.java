/*
 * Wraps an FfmpegCodec as an AudioEncoder whose supported sample rates and sample formats are
 * either supplied at construction or, when null, read from the native libavcodec encoder on first
 * request. Both getters are synchronized and call loadCapabilities, which fills both arrays in one
 * pass. A load triggered by one getter therefore also replaces the other array, even if that one
 * had been supplied. Results are handed out as copies, so callers never touch the cached arrays.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.AudioCodecId;
import de.lanteno.media.av.AudioEncoder;
import de.lanteno.media.av.SampleFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegAudioEncoder extends AudioEncoder {

	private final FfmpegCodec codec;
	/**
	 * null means the value has not been read yet and triggers loadCapabilities on the next
	 * request.
	 */
	private int[] supportedSampleRates = null;
	private SampleFormat[] supportedSampleFormats = null;
	
	protected FfmpegAudioEncoder(FfmpegCodec codec, String name,
			int[] supportedSampleRates, SampleFormat[] supportedSampleFormats) {
		// The cast requires the codec's specification to be an AudioCodecId; any other CodecIds
		// value throws ClassCastException here.
		super((AudioCodecId) codec.getSpecification(), FfmpegCodec.LIBRARY_NAME, name, null);
		this.codec = codec;
		this.supportedSampleRates = supportedSampleRates;
		this.supportedSampleFormats = supportedSampleFormats;
	}

	public FfmpegCodec getCodec() {
		return codec;
	}
	
	@Override
	public synchronized int[] getSupportedSampleRates() {
		if (supportedSampleRates==null) {
			loadCapabilities();
		}
		Preconditions.checkNotNull(supportedSampleRates,"supportedSampleRates undefined after initialization");
		// A copy is returned because the cached array, which may be the shared
		// DEFAULT_SAMPLE_RATES, must not be changed by callers.
		return Arrays.copyOf(supportedSampleRates, supportedSampleRates.length);
	}
	
	/**
	 * Looks up the native encoder by codec name and throws IllegalStateException if there is none.
	 * It is only called from the synchronized getters, so the two array assignments cannot
	 * interleave with another load.
	 */
	private void loadCapabilities() {
		AVCodec avcodec = AVCodec.find_encoder_by_name(codec.getName());
		Preconditions.checkState(avcodec!=null,"codec not found for %s",codec.getName());

		IntPointer pointer = null;
		Pointer p = avcodec.supported_samplerates();
		if (p!=null) {
			pointer = p.asIntPointer();
		}
		List<Integer> sampleRates = new ArrayList<>();
		if (pointer!=null) {
			// the native list of sample rates is terminated by 0
			int idx=0;
			while (true) {
				// Reads element idx of the native array; for example, a list {44100, 48000, 0}
				// stops at index 2 and yields [44100, 48000].
				int sampleRate = pointer.plus(idx).get();
				if (sampleRate==0) {
					break;
				} else {
					sampleRates.add(sampleRate);
					idx++;
				}
			}
			supportedSampleRates = new int[sampleRates.size()];
			for (int i=0;i<sampleRates.size();i++) {
				supportedSampleRates[i] = sampleRates.get(i);
			}
		} else {
			// A codec that lists no rates gets the default array instead of an empty one.
			supportedSampleRates = AudioCodecId.DEFAULT_SAMPLE_RATES;
		}

		pointer = null;
		p = avcodec.sample_fmts();
		if (p!=null) {
			pointer = p.asIntPointer();
		}
		List<AVSampleFormat> sampleFormats = new ArrayList<>();
		if (pointer!=null) {
			// the native list of sample formats is terminated by AV_SAMPLE_FMT_NONE
			int idx=0;
			while (true) {
				AVSampleFormat sampleFormat = AVSampleFormat.fromValue(pointer.plus(idx).get());
				if (sampleFormat==AVSampleFormat.AV_SAMPLE_FMT_NONE) {
					break;
				} else {
					sampleFormats.add(sampleFormat);
					idx++;
				}
			}
		}
		// With no native format list the result is a zero-length array, not null, so the getter
		// returns an empty list and does not load again.
		supportedSampleFormats = new SampleFormat[sampleFormats.size()];
		for (int i=0;i<sampleFormats.size();i++) {
			supportedSampleFormats[i] = sampleFormats.get(i).toSampleFormat();
		}		
	}

	@Override
	public synchronized ImmutableList<SampleFormat> getSupportedSampleFormats() {
		if (supportedSampleFormats==null) {
			loadCapabilities();
		}
		return ImmutableList.copyOf(supportedSampleFormats);
	}
	
}
