/*
 * Bridges analysis callbacks to AnalysisWorker. Each analyzed packet, video frame and audio sample
 * is passed to publishChunk, so the worker's process method adds it to a table on the Swing event
 * thread. Every callback returns true.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.AnalysisCallback;
import de.lanteno.media.av.analysis.AudioSample;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.VideoFrame;

class AnalysisProgressListener implements AnalysisCallback {
    final AnalysisWorker worker;

    AnalysisProgressListener(AnalysisWorker worker) {
        this.worker = worker;
    }

    @Override
    public boolean onPacketAnalyzed(Packet p) {
        worker.publishChunk(p);
        return true;
    }

    @Override
    public boolean onVideoFrameAnalyzed(VideoFrame f) {
        worker.publishChunk(f);
        return true;
    }

    @Override
    public boolean onAudioFrameAnalyzed(AudioSample s) {
        worker.publishChunk(s);
        return true;
    }
}
