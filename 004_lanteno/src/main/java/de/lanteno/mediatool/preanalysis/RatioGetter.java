/*
 * Report section that turns a media stream's aspect width and height into one ImageSize.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;

class RatioGetter extends ReportSection<AvMetadataHolder, ImageSize> { // NOSONAR

    final ReportStatistics reportData;

    RatioGetter(final ReportStatistics reportData, final String name) {
        super(name);
        this.reportData = reportData;
    }

    @Override
    protected ImageSize extract(final AvMetadataHolder holder) {
        MediaStream s = holder.getMediaStream();
        // Both aspect parts are packed into a single ImageSize; a missing media stream gives null.
        return s == null ? null : ImageSize.of(s.getAspectWidth(), s.getAspectHeight());
    }
    
}
