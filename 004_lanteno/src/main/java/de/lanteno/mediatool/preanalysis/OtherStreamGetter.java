/*
 * Report section that finds the codec of a stream whose format is neither the media-format kind
 * nor the audio-format kind, scanning the holder's streams in list order.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.AudioFormat;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.StreamInfo;

class OtherStreamGetter extends ReportSection<AvMetadataHolder, CodecIds> { // NOSONAR

	final ReportStatistics reportData;

	OtherStreamGetter(final ReportStatistics reportData, final String name) {
		super(name);
		this.reportData = reportData;
	}

	@Override
	protected CodecIds extract(final AvMetadataHolder holder) { // NOSONAR
		// first stream format that is neither a MediaFormats nor an AudioFormat
		for (StreamInfo s : holder.getStreams()) {
			CodecIds f = s.getFormat();
			if (!(f instanceof MediaFormats) && !(f instanceof AudioFormat)) {
				return f;
			}
		}
		// Reached when the stream list is empty or every format is a MediaFormats or an
		// AudioFormat.
		return null;
	}

}
