/*
 * Report section that counts each file's primary-stream pixel format.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.AvMetadataHolder;
import de.lanteno.media.av.streams.MediaStream;

class PixelFormatSection extends ReportSection<AvMetadataHolder,PixelFormat> {

    final ReportData reportData;

    PixelFormatSection(ReportData reportData, String heading) {
        super(heading);
        this.reportData = reportData;
    }

    @Override
    protected PixelFormat extract(final AvMetadataHolder context) {
        MediaStream primaryStream = context.getPrimaryStream();
        // A file without a primary stream yields null, which ReportSection.count skips instead of
        // counting.
        if (primaryStream == null) {
            return null;
        }
        return primaryStream.getPixelFormat();
    }

}
