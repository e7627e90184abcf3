/*
 * Abstract audio filter base that holds a target sample format, sample rate and channel layout as
 * attributes of the filter itself and serves them through the AudioParams getters, leaving frame
 * handling to BaseFilter and subclasses.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;

public abstract class AudioFormatFilter extends BaseFilter implements AudioParams {
    
    private Attribute2<SampleFormat> targetFormat;
    private Attribute2<Integer> targetSampleRate;
    private Attribute2<MediaFormat> targetChannelLayout;
    
    public AudioFormatFilter() {
        // All three targets start out null, so a subclass reading them sees null until a caller
        // sets a value through the attribute.
        targetFormat = Attributes2.create("targetFormat", null, false, SampleFormat.class, this);
        targetSampleRate = Attributes2.create("targetSampleRate", null, false, Integer.class, this);
        targetChannelLayout = Attributes2.create("targetChannelLayout", null, false, MediaFormat.class, this);
    }
    
    @Override
    public Attribute2<SampleFormat> getSampleFormat() {
        return targetFormat;
    }
    
    @Override
    public Attribute2<Integer> getTargetSampleRate() {
        return targetSampleRate;
    }
    
    @Override
    public Attribute2<MediaFormat> getChannelLayout() {
        return targetChannelLayout;
    }
}
