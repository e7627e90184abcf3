/*
 * Report section that pulls the picture dimensions from a metadata holder's media stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.Dimensions;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;

class DimensionGetter extends ReportSection<AvMetadataHolder, Dimensions> { // NOSONAR

    final ReportStatistics reportData;

    DimensionGetter(final ReportStatistics reportData, final String name) {
        super(name);
        this.reportData = reportData;
    }

    @Override
    protected Dimensions extract(final AvMetadataHolder holder) {
        MediaStream s = holder.getMediaStream();
        // A holder without a media stream yields null instead of throwing, so files lacking that
        // stream still pass through extraction.
        return s == null ? null : s.getDimensions();
    }

}
