/*
 * Supplies the media components an analysis needs: pipelines built from a byte source, processors
 * for an output file, filters, options and encoders for a codec. DiffImageWriter calls
 * createPipeline for each input and also hands the whole factory to the analyzer builder as its
 * component factory.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.content.ByteSource;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.filter.ValueProvider;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.PipelineNode;

public interface AnalysisFactory {
    PipelineNode createPipeline(ByteSource source);
    FilterDescriptor createProcessor(ByteSource outFile);
    AudioFormatFilter getHistogramSettings();
    FilterOptions getFormat();
    Filter createJob(MediaType type);
    ValueProvider getChannelLayout();
    EncoderConfigFilter getOptions();
    VideoEncoder createSink(VideoCodec codec);
}
