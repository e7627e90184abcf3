/*
 * Compares one audio channel from each of two inputs and writes the comparison chart as a PNG.
 * writeDiffImage analyzes both inputs. It takes the left buffer from the selection's source stream
 * and channel and the right buffer from its destination stream and channel. It then renders a
 * ComparisonChart and writes it to the sink, overwriting what was there. The method is
 * synchronized, so calls on one instance run one at a time.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.base.Disposer;
import de.lanteno.base.Named2;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.OutputSink;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.analysis.MediaAnalysis.ChannelBuffer;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.time.RationalTime;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffImageWriter {

	private static Logger logger = LoggerFactory.getLogger(DiffImageWriter.class);

	private final AnalysisFactory analysisFactory;
	private final ChannelSource leftInput;
	private final ChannelSource rightInput;
	private final OutputSink outputSink;
	private final AudioChannelMapping2 channelSelection;
	private final RationalTime leftListener;
	private final RationalTime rightListener;

	public DiffImageWriter(AnalysisFactory analysisFactory, ChannelSource leftInput, ChannelSource rightInput, OutputSink outputSink,
			AudioChannelMapping2 channelSelection, RationalTime leftListener, RationalTime rightListener) {
		this.analysisFactory = analysisFactory;
		this.leftInput = leftInput;
		this.rightInput = rightInput;
		this.outputSink = outputSink;
		this.channelSelection = channelSelection;
		this.leftListener = leftListener;
		this.rightListener = rightListener;

	}

	/**
	 * SneakyThrows lets checked exceptions from opening the sink or writing the image propagate
	 * without a throws clause.
	 */
	@SneakyThrows
	public synchronized void writeDiffImage() {

		// Declared outside the try so the finally block can dispose whatever was created. If the
		// right analysis fails, the left one is still disposed and null is passed for the right.
		MediaAnalysis leftAnalysis = null;
		MediaAnalysis rightAnalysis = null;
		try {
			leftAnalysis = analyze(leftInput);
			rightAnalysis = analyze(rightInput);

			ChannelBuffer leftBuffer = leftAnalysis.getAudioBuffers(null).get(this.channelSelection.getSrcStream()).getChannel(this.channelSelection.getSrcChannel());

			ChannelBuffer rightBuffer = rightAnalysis.getAudioBuffers(null).get(this.channelSelection.getDstStream()).getChannel(this.channelSelection.getDstChannel());

			// Each label is the input's name followed by stream:channel; for example, a source
			// named clip with stream 0 and channel 1 gives "clip 0:1".
			final ComparisonChart ch = new ComparisonChart(describeInput(leftInput) + " " + this.channelSelection.getSrcStream() + ":" + this.channelSelection.getSrcChannel(), leftBuffer,
					describeInput(rightInput) + " " + this.channelSelection.getDstStream() + ":" + this.channelSelection.getDstChannel(), rightBuffer);

			logger.debug("Writing results to " + this.outputSink);

			final BufferedImage render = ch.render();
			try (OutputStream ostr = new BufferedOutputStream(this.outputSink.openStream(OutputSink.OpenOption.OVERWRITE))) {
				ImageIO.write(render, "PNG", ostr);
			}
		} finally {
			Disposer.dispose(leftAnalysis);
			Disposer.dispose(rightAnalysis);
		}
	}

	/**
	 * Prefers the Named2 name and falls back to the description; only the string form ends up in
	 * the chart label.
	 */
	private Object describeInput(ChannelSource src) {
		return src instanceof Named2 ? ((Named2) src).getName() : src.getDescription();
	}

	/**
	 * Builds and runs a fresh audio-signal analysis for a single input, so the two inputs share no
	 * analyzer or pipeline.
	 */
	private MediaAnalysis analyze(ChannelSource inputSource) {

		final AnalyzerBuilder analysisBuilder = Analyzer.newBuilder().setOptions(AnalysisOption.AUDIO_SIGNAL_ANALYSIS).setComponentFactory(this.analysisFactory);

		Pipeline findBitratePipeline = this.analysisFactory.newPipeline(inputSource);

		findBitratePipeline.getTrackSelection().select(TrackPredicates.isAudioTrack());

		// A random UUID folder under the JVM temp directory gives each analysis its own data
		// folder, so the left and right runs never write into the same place.
		File outdir = new File(new File(System.getProperty("java.io.tmpdir")), UUID.randomUUID().toString());

		logger.debug("Using analysis outdir " + outdir);

		AnalyzerBuilder builder = analysisBuilder.setSource(findBitratePipeline).setDataFolder(FileHelper.asFolder(outdir));

		// The same start time and duration apply to both inputs; a null value leaves the builder's
		// default in place.
		if (this.leftListener != null) {
			builder.setStartTime(this.leftListener);
		}
		if (this.rightListener != null) {
			builder.setDuration(this.rightListener);
		}

		return builder.build().analyze();
	}

}
