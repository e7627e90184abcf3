package de.lanteno.media.av.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.content.ByteSink;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.time.Timecode;

import java.util.Date;
import java.util.List;

/**
 * Extends the pipeline's stream view with output settings. These cover where and how the result is
 * written (sink, write option, muxer, interleaving, fast start), metadata such as timecode,
 * creation time, reel name and XMP data, and the per-stream configurations. Most of them are
 * exposed as attributes that callers read and set.
 */
public interface StreamInfo extends PipelineStreams {
    Attribute2<Boolean> getInterleave();
    Attribute2<Boolean> getUseFastStart();
    Attribute2<ByteSink> getOutput();
    Attribute2<Boolean> getCollectStatistics();

    List<Packet> getStreams2();

    String getName3();

    Attribute2<WriteOption> getWriteOption();

    /**
     * @see MediaOption
     * @return the muxer attribute, its value is null if unset
     */
    Attribute2<MediaOption> getMuxer();

    Attribute2<Timecode> getTimecode();
    Attribute2<Date> getCreationTime();

    Attribute2<String> getReelName();
    Attribute2<String> getXmpData();
    
    Attribute2<List<StreamConfig>> getStreamConfigs();

}
