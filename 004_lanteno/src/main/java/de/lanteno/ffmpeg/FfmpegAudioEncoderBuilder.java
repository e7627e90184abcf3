/*
 * Builder that keeps the FfmpegCodec next to the base AudioEncoderBuilder fields and produces
 * FfmpegAudioEncoder instances, with typed setters so call chains keep the subclass type.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.AudioCodecId;
import de.lanteno.media.av.AudioEncoder;
import de.lanteno.media.av.AudioEncoderBuilder;
import de.lanteno.media.av.SampleFormat;

public class FfmpegAudioEncoderBuilder extends AudioEncoderBuilder {

	private final FfmpegCodec codec;
	
	public FfmpegAudioEncoderBuilder(FfmpegCodec codec, String name) {
		super((AudioCodecId) codec.getSpecification(), FfmpegCodec.LIBRARY_NAME, name);
		this.codec = codec;
	}
	
	public FfmpegCodec getCodec() {
		return codec;
	}
	
	public FfmpegAudioEncoderBuilder withSampleRates(int...sampleRates) {
		// Calls the base implementation directly, because going through this class's override
		// would loop back here forever. The cast holds only if the base method returns this
		// builder.
		return (FfmpegAudioEncoderBuilder) super.withSupportedSampleRates(sampleRates);
	}

	public FfmpegAudioEncoderBuilder withSampleFormats(SampleFormat...sampleFormats) {
		return (FfmpegAudioEncoderBuilder) super.withSupportedSampleFormats(sampleFormats);
	}
	
	public FfmpegAudioEncoder build() {
		// A sample rate or format array left null reaches the encoder as null and is then read
		// from the native codec on first request.
		return new FfmpegAudioEncoder(codec, name, sampleRates, sampleFormats);
	}

	@Override
	public AudioEncoder buildEncoder() {
		return build();
	}

	@Override
	public AudioEncoderBuilder withSupportedSampleFormats(SampleFormat[] sampleFormats) {
		// The overrides send untyped calls through the typed setters, so both paths end in the
		// same base method.
		return withSampleFormats(sampleFormats);
	}

	@Override
	public AudioEncoderBuilder withSupportedSampleRates(int[] sampleRates) {
		return withSampleRates(sampleRates);
	}
	
}
