/*
 * Abstract filter base carrying one encoder configuration attribute, null until set, which
 * subclasses read and callers reach through getEncoderConfig.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.pipeline.EncoderConfig;

public abstract class EncoderConfigFilter extends BaseFilter {
    
    private Attribute2<EncoderConfig> encoderConfig;
    
    protected EncoderConfigFilter() {
        encoderConfig = Attributes2.create("encoderConfig", null, false, EncoderConfig.class, this);
    }
    
    public Attribute2<EncoderConfig> getEncoderConfig() {
        return encoderConfig;
    }
}
