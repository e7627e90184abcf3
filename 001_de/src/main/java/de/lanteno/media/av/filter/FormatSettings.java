/*
 * Exposes a target sample format, channel count and frame layout as configurable attributes.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.SampleFormat;

public interface FormatSettings {

	Attribute2<SampleFormat> sampleFormat();

	Attribute2<Integer> channelCount();

	Attribute2<ChannelLayout> frameLayout();

}
