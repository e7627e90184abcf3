/*
 * Supplies the parts of an analysis run: pipelines and analyzer sources built from an input, plus
 * filter, encoder and track objects. DiffImageWriter calls newPipeline for each input and passes
 * the whole factory to the analyzer builder as its component factory.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.content.InputSource2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.CoalescingFilter;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FilterSettings;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.stream.VideoTrack;

public interface AnalysisFactory {

	/**
	 * Called once per analyzed input; DiffImageWriter then narrows the returned pipeline's track
	 * selection to audio tracks.
	 */
	Pipeline newPipeline(InputSource2 source);

	SourceElement newAnalyzer(InputSource2 src);

	AudioFormatFilter getEncoderConfig();

	FilterSettings getDecoderConfig();

	FilterFactory<VideoTrack> getResultSource();

	FrameFilter createEncoder(Codec2 encoderConfig);

	CoalescingFilter getFormatInfo();

	EncoderConfigFilter getCodecRegistry();

	VideoEncoder createTrack(VideoCodec codec);
}
