/*
 * Guava Function that maps each Packet to the presentation time its codec reports; apply delegates
 * to getAnalysisWindow.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Function;

import de.lanteno.media.av.time.TimeValue;

class AnalysisWindowFunction implements Function<Packet, TimeValue> {

    @Override
    public TimeValue apply(Packet input) {
        return getAnalysisWindow(input);
    }

    public TimeValue getAnalysisWindow(Packet input) {
        return input.getCodec().getPresentationTime();
    }
}
