package de.lanteno.media.components;

import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.prores.track.ProResDecodeStage;
import de.lanteno.platform.HardwareSupport;

public class ProResDecoderFactory extends FFmpegFactory {
    
    @Override
    public FrameFilter createDecoder(Codec2 codec) {
        // Prefers ProResDecodeStage, then VideoToolbox. With neither available it throws instead
        // of using the FFmpeg default. Other codecs go to the superclass.
        if (Codec2.PRORES.equals(codec)) {
            if (HardwareSupport.hasNativeProRes() || HardwareSupport.hasFfmpegProRes()) {
                return new ProResDecodeStage();
            } else if (HardwareSupport.isAppleNativeAvailable()) {
                return new VideoToolboxDecoder();
            } else {
                throw new IllegalStateException("No ProRes decoder found");
            }
        }
        return super.createDecoder(codec);
    }
    
}
