/*
 * Runs a media analysis off the event thread and streams its results into Swing tables.
 * doInBackground calls runAnalysis, which opens the current item and runs an Analyzer with an
 * AnalysisListener as callback. The listener pushes each event through publishChunk, and process
 * then adds packets and frame events to their table models on the event thread. When the run ends,
 * done hides the progress bar and, if a result was built, fills the stream table and stores the
 * result on the MediaPanel.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.ffmpeg.pipeline.VideoProbe;
import de.lanteno.media.av.analysis.AnalysisFeature;
import de.lanteno.media.av.analysis.AnalysisResult;
import de.lanteno.media.av.analysis.Analyzer;
import de.lanteno.media.av.analysis.FrameEvent;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.components.ComponentSet;
import de.lanteno.swing.ColumnTableModel;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

class AnalysisWorker extends SwingWorker {

	final JComboBox streamCombo;
	final ColumnTableModel packetModel;
	final ColumnTableModel frameModel;
	final JProgressBar progressBar;
	final ColumnTableModel resultModel;
	final MediaPanel mediaPanel;
	/**
	 * Written by the background thread and read in done; it stays null when the analysis throws.
	 */
	AnalysisResult analysisResult;

	AnalysisWorker(MediaPanel parent, JComboBox streamCombop, ColumnTableModel packetModelp,
			ColumnTableModel frameModelp, JProgressBar progressBarp, ColumnTableModel resultModelp) {
		this.streamCombo = streamCombop;
		this.packetModel = packetModelp;
		this.frameModel = frameModelp;
		this.progressBar = progressBarp;
		this.resultModel = resultModelp;
		this.mediaPanel = parent;
	}

	protected Void runAnalysis() {
		try {
			MediaPanel.log.debug("analyzing {}", mediaPanel.currentItem);
			// A null selection counts as 0. The limit below is then Integer.MAX_VALUE; a selection
			// of 3 gives limit(3).
			final int streamIndex = streamCombo.getSelectedItem() == null ? 0 : (int) streamCombo
					.getSelectedItem();
			final AnalysisListener callback = new AnalysisListener(this);
			PipelineNode root = PipelineNode.create(VideoProbe::open,
					mediaPanel.currentItem);
			analysisResult = Analyzer
					.builder()
					.components(new ComponentSet())
					.limit(streamIndex > 0 ? streamIndex : Integer.MAX_VALUE)
					.features(AnalysisFeature.PACKET_METADATA, AnalysisFeature.AUDIO_FRAME_METADATA,
							AnalysisFeature.VIDEO_FRAME_METADATA, AnalysisFeature.STREAM_STATISTICS)
					.callback(callback).source(root).build().run();
		} catch (Exception e) {
			MediaPanel.log.error("error", e);
		}
		return null;
	}

	// lets the analysis callback hand results to the event thread
	void publishChunk(Object chunk) {
		publish(chunk);
	}

	@Override
	protected void process(List chunks) {
		MediaPanel.log.debug("processing {}", chunks);
		for (Object c : chunks) {
			if (c instanceof Packet) {
				packetModel.addRow((Packet) c);
			} else if (c instanceof FrameEvent) {
				frameModel.addRow((FrameEvent) c);
			}
		}
	}

	@Override
	protected void done() {
		progressBar.setVisible(false);
		// The null check keeps the previous result and stream rows in place after a failed run.
		if (analysisResult != null) {
			resultModel.setRows(analysisResult.getStreams());
			mediaPanel.currentAnalysisResult = analysisResult;
		}
	}

	@Override
	protected Object doInBackground() {
		return runAnalysis();
	}

}
