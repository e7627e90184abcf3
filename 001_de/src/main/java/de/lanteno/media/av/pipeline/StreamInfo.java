package de.lanteno.media.av.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.content.ByteSink;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.time.Timecode;

import java.util.Date;
import java.util.List;

/**
 * Per-stream settings; each property is an Attribute2 whose value is read or set through it.
 */
public interface StreamInfo extends PipelineStreams {
    Attribute2<Boolean> isEnabled();
    Attribute2<Boolean> isAdaptive();
    Attribute2<ByteSink> getRatio();
    Attribute2<Boolean> isInterlaced();

    /**
     * Streams returned as Packet entries.
     */
    List<Packet> getStreams2();

    String getName3();

    Attribute2<WriteOption> getChannelLayout();

    /**
     * @see MediaOption
     * @return the codec attribute, its value is null if unset
     */
    Attribute2<MediaOption> getCodec();

    Attribute2<Timecode> getFormat();
    Attribute2<Date> getDate();

    Attribute2<String> getLanguage();
    Attribute2<String> getTitle();
    
    /**
     * Stream configurations held as a list in one attribute.
     */
    Attribute2<List<StreamConfig>> getConfigs();

    /** The output, under the name most callers use. */
    default Attribute2<ByteSink> getOutput() {
        return getRatio();
    }

}
