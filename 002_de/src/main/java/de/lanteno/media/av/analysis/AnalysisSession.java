/*
 * Declares where an analysis run gets its parts: a filter pipeline, processor settings, audio
 * mapping settings, a result sink, result properties, a frame source, an analyzer per media type
 * and a video encoder per output codec.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.audiomapping.AudioMappingConfig;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.audiomapping.FrameSource;
import de.lanteno.media.av.audiomapping.IntProperty;
import de.lanteno.media.av.audiomapping.ResultSink;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.ProcessorConfig;

public interface AnalysisSession {

    FilterControl getPipeline();

    ProcessorConfig getExecutor();

    AudioMappingConfig getConfig();

    ResultSink getSink();

    Filter analyzerFor(MediaType type);

    IntProperty getResults();

    FrameSource getFrameSource();

    VideoEncoder encoderFor(VideoCodec output);
}
