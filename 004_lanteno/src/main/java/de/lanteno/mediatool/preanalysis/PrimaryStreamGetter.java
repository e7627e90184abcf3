/*
 * Report section that pulls the format of a metadata holder's media stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;

class PrimaryStreamGetter extends ReportSection<AvMetadataHolder, MediaFormats> { // NOSONAR

    final ReportStatistics reportData;

    PrimaryStreamGetter(final ReportStatistics reportData, final String name) {
        super(name);
        this.reportData = reportData;
    }

    @Override
    protected MediaFormats extract(final AvMetadataHolder holder) {
        MediaStream s = holder.getMediaStream();
        // Null when the holder has no media stream, so such files produce no format value instead
        // of failing.
        return s == null ? null : s.getFormat();
    }

}
