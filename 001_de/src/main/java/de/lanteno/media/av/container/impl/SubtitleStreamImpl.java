/*
 * A stream built with MediaType.SUBTITLE that exposes its codec as a DataCodec.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DataCodec;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.MetaStream;

/**
 * Subtitle stream.
 */
public class SubtitleStreamImpl extends DefaultStream implements MetaStream {

	SubtitleStreamImpl(SubtitleStreamBuilder builder) {
		super(builder, MediaType.SUBTITLE);
		validate();
	}

	@Override
	public DataCodec getDataCodec() {
		// A codec of another Codec2 type throws ClassCastException here, and getCodecType goes
		// through this same cast; null passes.
		return (DataCodec) super.getCodecType();
	}

	@Override
	public String toString() {
		return "SubtitleStream[" + describeFields() + "]";
	}

	@Override
	public Codec2 getCodecType() {
		return getDataCodec();
	}

}
