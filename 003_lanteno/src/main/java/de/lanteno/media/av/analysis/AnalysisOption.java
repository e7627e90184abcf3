/*
 * Lists what a media analysis can record and which other options each one needs. Every option's
 * implied set is computed once, transitively, in its constructor.
 */
package de.lanteno.media.av.analysis;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
* Options for media analysis
*/
public enum AnalysisOption {
    PACKET_METADATA,
    STREAM_STATISTICS(PACKET_METADATA),
    DUMP_PACKET_DATA,
    PACKET_MD5(PACKET_METADATA),
    VIDEO_FRAME_METADATA,
    DUMP_VIDEO_FRAME_DATA(VIDEO_FRAME_METADATA),
    VIDEO_FRAME_MD5(VIDEO_FRAME_METADATA),
    VIDEO_FRAME_HISTOGRAM(VIDEO_FRAME_METADATA),
    VIDEO_SCREEN_DUMP(VIDEO_FRAME_METADATA),
    VIDEO_SCREEN_DUMP_IN_MEMORY(VIDEO_FRAME_METADATA),
    AUDIO_FRAME_METADATA,
    DUMP_AUDIO_FRAME_DATA(AUDIO_FRAME_METADATA),
    AUDIO_FRAME_MD5(AUDIO_FRAME_METADATA),
    AUDIO_SIGNAL_ANALYSIS(AUDIO_FRAME_METADATA),
    ;

    private final Set<AnalysisOption> implied;

    /**
     * An option can only name constants declared above it, whose implied sets already exist.
     * VIDEO_FRAME_MD5 gets {VIDEO_FRAME_METADATA}, never itself, in an unmodifiable set kept in
     * argument order.
     */
    private AnalysisOption(AnalysisOption... implied) {
        Set<AnalysisOption> all = new LinkedHashSet<AnalysisOption>();
        for (AnalysisOption impl : implied) {
            all.add(impl);
            all.addAll(impl.getImplied());
        }
        this.implied =  Collections.unmodifiableSet(all);
    }

    public Set<AnalysisOption> getImplied() {
        return implied;
    }
}
