/*
 * Histogram callback that stores each delivered histogram in the analyzer's currentFrame,
 * overwriting the previous one.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.audiomapping.HistogramCallback;

class ProcessorCapture implements HistogramCallback {
    final Analyzer analyzer;

    ProcessorCapture(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void process(Histogram histogram) {
        analyzer.currentFrame = histogram;
    }
}
