package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;

/**
 * Audio format settings exposed as attributes: sample format, sample rate and channel layout.
 */
public interface AudioParams
{

  public Attribute2<SampleFormat> getSampleFormat();

  public Attribute2<Integer> getTargetSampleRate();

  public Attribute2<MediaFormat> getChannelLayout();

}
