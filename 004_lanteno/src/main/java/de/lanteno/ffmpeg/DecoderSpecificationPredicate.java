/*
 * Guava predicate that accepts a codec only when it can decode and its specification equals the id
 * given at construction.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.CodecIds;

class DecoderSpecificationPredicate implements Predicate<FfmpegCodec> {

	final CodecIds specification;
	
	DecoderSpecificationPredicate(CodecIds language) {
		this.specification = language;
	}
	
	@Override
	public boolean apply(FfmpegCodec input) {
		// canDecode() is tested first, so an encode-only codec is rejected without its
		// specification being compared.
		return input.canDecode() && input.specification.equals(specification);
	}

}
