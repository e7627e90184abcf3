/*
 * Histogram callback that stores each computed histogram in the analyzer's decodedFrame field,
 * where ScreenDumpFilter attaches it to the current video frame.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.av.audiomapping.Histogram;
import de.lanteno.media.av.audiomapping.HistogramCallback;

class SinkCapture implements HistogramCallback
{
    final Analyzer analyzer;

    SinkCapture(Analyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void process(Histogram histogram)
    {
        analyzer.decodedFrame = histogram;
    }
}
