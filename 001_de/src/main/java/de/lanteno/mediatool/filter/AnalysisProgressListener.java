package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.AnalysisCallback;
import de.lanteno.media.av.analysis.AudioSample;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.VideoFrame;

/**
 * Forwards each packet, video frame and audio sample to the worker for publishing. Every callback
 * returns true unconditionally.
 */
class AnalysisProgressListener extends AnalysisCallback {
    final AnalysisWorker worker;

    AnalysisProgressListener(AnalysisWorker worker) {
        this.worker = worker;
    }

    @Override
    public boolean onPacket(Packet p) {
        worker.publishChunk(p);
        return true;
    }

    @Override
    public boolean onVideoFrame(VideoFrame f) {
        worker.publishChunk(f);
        return true;
    }

    @Override
    public boolean onAudioSample(AudioSample s) {
        worker.publishChunk(s);
        return true;
    }
}
