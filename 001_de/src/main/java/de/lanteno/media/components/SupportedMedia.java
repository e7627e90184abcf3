/*
 * Builds, once at class initialization, the ordered sets of video encoders and audio formats on
 * offer, merged from the codec registry, the Apple codecs, CineForm and ProRes. Callers get
 * read-only views of these same sets.
 */
package de.lanteno.media.components;

import de.lanteno.cineform.a.CineFormEncoder;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.prores.codec.ProResEncoderCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SupportedMedia {

	private static final Set<VideoEncoder> supportedCodecs = new LinkedHashSet<VideoEncoder>();
	private static final Set<AudioStream> supportedFormats = new LinkedHashSet<AudioStream>();

	static {
		// Insertion order is kept, so registry codecs come first, and an encoder equal to one
		// already present keeps its earlier position.
		supportedCodecs.addAll(CodecRegistry.getVideoCodecs());
		supportedCodecs.addAll(AppleCodecs.getVideoEncoders());
		supportedCodecs.add(CineFormEncoder.codecInfo);
		supportedCodecs.add(ProResEncoderCodec.codecDescriptor);

		supportedFormats.addAll(CodecRegistry.getAudioCodecs());
		supportedFormats.addAll(AppleCodecs.getAudioEncoders());
	}

	public static Set<VideoEncoder> getSupportedCodecs() {
		return Collections.unmodifiableSet(supportedCodecs);
	}

	public static Set<AudioStream> getSupportedFormats() {
		return Collections.unmodifiableSet(supportedFormats);
	}
}
