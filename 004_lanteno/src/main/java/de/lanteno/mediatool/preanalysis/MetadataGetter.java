/*
 * Report section that pulls the frame rate from a metadata holder's media stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;

class MetadataGetter extends ReportSection<AvMetadataHolder, FrameRate> { // NOSONAR

    final ReportStatistics reportData;

    MetadataGetter(final ReportStatistics reportData, final String name) {
        super(name);
        this.reportData = reportData;
    }

    @Override
    protected FrameRate extract(final AvMetadataHolder holder) {
        MediaStream s = holder.getMediaStream();
        // A missing media stream gives null rather than a NullPointerException.
        return s == null ? null : s.getFrameRate();
    }

}
