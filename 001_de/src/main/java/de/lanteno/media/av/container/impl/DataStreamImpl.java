package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SubtitleCodec;
import de.lanteno.media.av.streams.TextStream;

public class DataStreamImpl extends DefaultStream implements TextStream {

	DataStreamImpl(DataStreamBuilder builder) {
		super(builder, MediaType.DATA);
		validate();
	}

	@Override
	public SubtitleCodec getTextCodec() {
		// Throws ClassCastException when the stored codec is not a SubtitleCodec. getCodecType() goes
		// through this same cast.
		return (SubtitleCodec) super.getCodecType();
	}

	@Override
	public String toString() {
		return "DataStream[" + describeFields() + "]";
	}

	@Override
	public Codec2 getCodecType() {
		return this.getTextCodec();
	}
}
