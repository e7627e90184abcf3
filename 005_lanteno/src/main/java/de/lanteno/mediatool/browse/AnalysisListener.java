/*
 * Forwards every packet, frame-metadata and stream-statistics event raised during an analysis run
 * to its AnalysisWorker, which queues each one for the Swing event thread through publish. Each
 * callback hands the object over unchanged and returns true.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.analysis.AnalysisCallback;
import de.lanteno.media.av.analysis.FrameMetadata;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.StreamStatistics;

class AnalysisListener extends AnalysisCallback {

	/**
	 * Receives every event object; it also decides which of them end up in a table.
	 */
	final AnalysisWorker worker;

	AnalysisListener(AnalysisWorker workerp) {
		this.worker = workerp;
	}

	@Override
	public boolean onPacket(Packet packet) {
		worker.publishChunk(packet);
		return true;
	}

	@Override
	public boolean onFrameMetadata(FrameMetadata frameMeta) {
		worker.publishChunk(frameMeta);
		return true;
	}

	@Override
	public boolean onStreamStatistics(StreamStatistics streamStats) {
		worker.publishChunk(streamStats);
		return true;
	}

}
