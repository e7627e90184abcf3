/*
 * Runs a media analysis off the Swing event thread and fills tables from it. doInBackground calls
 * analyze, which builds an FFmpeg demuxer pipeline over the panel's metadataSource and runs an
 * Analyzer with an AnalysisProgressListener. That listener calls publishChunk for each packet,
 * video frame and audio sample, and process sorts the published chunks into the packet or sample
 * table on the event thread. When the work ends, done hides the progress bar. Only if a result
 * exists does it append stream statistics to the summary table and store the result on the panel.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.av.analysis.AnalysisOption;
import de.lanteno.media.av.analysis.AnalysisResult;
import de.lanteno.media.av.analysis.Analyzer;
import de.lanteno.media.av.analysis.MediaSample;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.swing.ArrayTableModel;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

class AnalysisWorker extends SwingWorker<Object, Object> {
    /**
     * Written on the background thread in analyze and read in done. It stays null when the
     * analysis throws.
     */
    AnalysisResult result;
    final JComboBox maxFramesBox;
    final ArrayTableModel packetModel;
    final ArrayTableModel sampleModel;
    final JProgressBar progressBar;
    final ArrayTableModel summaryModel;
    final AVMetaDataPanel panel;

    AnalysisWorker(AVMetaDataPanel panel,
                          JComboBox maxFramesBox,
                          ArrayTableModel packetModel,
                          ArrayTableModel sampleModel,
                          JProgressBar progressBar, ArrayTableModel summaryModel) {
        this.panel = panel;
        this.maxFramesBox = maxFramesBox;
        this.packetModel = packetModel;
        this.sampleModel = sampleModel;
        this.progressBar = progressBar;
        this.summaryModel = summaryModel;
    }

    protected Void analyze() {

        try {
            AVMetaDataPanel.LOG.debug("analyzing {}", panel.metadataSource);

            // The cast expects Integer items in the combo box. Zero or a negative value means no
            // limit and is mapped to Integer.MAX_VALUE below.
            int maxReadCount = (Integer)maxFramesBox.getSelectedItem();
            AnalysisProgressListener analysisProgressListener = new AnalysisProgressListener(this);

            PipelineNode pipeline = PipelineNode.create(FfmpegDemuxer::create, panel.metadataSource);

            result = Analyzer.builder()
                             .setComponentFactory(new FFmpegFactory())
                             .setMaxFrames(maxReadCount > 0 ? maxReadCount : Integer.MAX_VALUE)
                             .setOptions(AnalysisOption.PACKET_METADATA,
                                AnalysisOption.AUDIO_FRAME_METADATA,
                                AnalysisOption.VIDEO_FRAME_METADATA,
                                AnalysisOption.STREAM_STATISTICS)
                             .setCallback(analysisProgressListener)
                             .setSource(pipeline).build()
                             .analyze();

       } catch(Exception e) {
            // The exception is only logged, so result stays null and done skips the summary and
            // timebase update.
            AVMetaDataPanel.LOG.error("error", e);
        }

        return null;
    }

    // publish is protected in SwingWorker, so the progress listener goes through here
    void publishChunk(Object chunk) {
        publish(chunk);
    }

    @Override
    protected void process(List chunks) {
        AVMetaDataPanel.LOG.debug("processing {}", chunks);
        for(Object chunk : chunks) {
            // Chunks that are neither a Packet nor a MediaSample are ignored.
            if(chunk instanceof Packet) {
                packetModel.addElement2((Packet)chunk);
            }
            else if(chunk instanceof MediaSample) {
                sampleModel.addElement2((MediaSample)chunk);
            }
        }
    }

    @Override
    protected void done() {
        // SwingWorker calls done on the event thread after doInBackground returns, whether or not
        // the analysis succeeded.
        progressBar.setVisible(false);
        if(result != null) {
            summaryModel.appendRows(result.getStreamStatistics());
            panel.timebaseInfo = result;
        }
    }

    @Override
    protected Object doInBackground() {
        return analyze();
    }
}
