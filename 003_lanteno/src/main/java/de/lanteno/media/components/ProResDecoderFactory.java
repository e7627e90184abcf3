/*
 * Chooses a decode stage by codec. ProRes gets a dedicated decoder picked by what the platform
 * supports, and any other codec falls back to the FFmpegFactory job for its media type.
 */
package de.lanteno.media.components;

import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.prores.track.ProResDecodeStage;
import de.lanteno.platform.HardwareSupport;

public class ProResDecoderFactory extends FFmpegFactory {
    
    public Filter createDecoder(Codec2 codec) {
        if (Codec2.PRORES.equals(codec)) {
            // Preference order: a ProResDecodeStage when native or FFmpeg ProRes is present, then
            // VideoToolbox where Apple native calls work, else an IllegalStateException.
            if (HardwareSupport.hasNativeProRes() || HardwareSupport.hasFfmpegProRes()) {
                return new ProResDecodeStage();
            } else if (HardwareSupport.isAppleNativeAvailable()) {
                return new VideoToolboxDecoder();
            } else {
                throw new IllegalStateException("No ProRes decoder found");
            }
        }
        // Other codecs get the program's decoder for their media type (createJob).
        return super.createJob(codec instanceof VideoCodec ? MediaType.VIDEO : codec instanceof StreamCodec ? MediaType.AUDIO : null);
    }
    
}
