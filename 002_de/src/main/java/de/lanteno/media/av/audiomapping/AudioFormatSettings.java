package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.properties.Property2;

/**
 * Audio output format properties of an element.
 *
 */
public interface AudioFormatSettings {

    /**
     * Each getter returns the property object that callers read or set.
     */
    Property2< SampleFormat > getSampleFormat();

    Property2< Integer > getNumChannels();

    Property2< ChannelLayout > getChannelLayout();
}
