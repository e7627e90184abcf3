/*
 * Builds data tracks that carry no fields beyond the shared StreamBuilder ones: build and
 * buildDataStream pass the builder to DataStreamImpl, which fixes the media type to DATA and
 * validates with the inherited rules.
 */
package de.lanteno.media.av.builder;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DataCodec;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrackEntry;

public class DataStreamBuilder extends StreamBuilder<DataStreamBuilder> {

	public VideoTrackEntry buildDataStream() {
		return new DataStreamImpl(this);
	}

	@Override
	public Track build() {
		return buildDataStream();
	}

	public static class DataStreamImpl extends StreamBuilder.StreamImpl implements VideoTrackEntry {

		private DataStreamImpl(DataStreamBuilder builder) {
			super(builder, MediaType.DATA);
			validate();
		}

		/**
		 * The codec held by the base is cast, so any non-DataCodec there throws ClassCastException
		 * on access.
		 */
		@Override
		public DataCodec getVideoTrack() {
			return (DataCodec) super.getCodec();
		}

		@Override
		public String toString() {
			return "DataStream[" + describeFields() + "]";
		}

		@Override
		public Codec2 getCodec() {
			// Goes through the same cast as getVideoTrack, so the generic codec accessor also
			// requires a DataCodec.
			return getVideoTrack();
		}

	}
}
