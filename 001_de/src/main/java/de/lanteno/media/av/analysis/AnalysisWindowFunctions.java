/*
 * Static factory that returns a new Function mapping a Packet to its codec's presentation time.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Function;

import de.lanteno.media.av.time.TimeValue;

public class AnalysisWindowFunctions {

    public static Function<Packet, TimeValue> analysisWindowFunction() {
        return new AnalysisWindowFunction();
    }
}
