/*
 * Exposes an element's audio output format as three attributes: sample format, channel count and
 * channel layout, each returned as an Attribute2.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.attribute.Attribute2;

/**
 * Audio output format properties of an element.
 *
 */
public interface AudioFormatSettings {

    Attribute2< SampleFormat > getSampleFormat();

    Attribute2< Integer > getNumChannels();

    Attribute2< ChannelLayout > getChannelLayout();
}
