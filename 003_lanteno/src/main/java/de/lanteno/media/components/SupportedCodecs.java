/*
 * Gathers, once at class load, the video encoders and audio entries known to the FFmpeg
 * CodecRegistry and AppleCodecs, plus the ProRes encoder, and exposes them as read-only sets.
 */
package de.lanteno.media.components;

import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.prores.track.ProResVideoEncoder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SupportedCodecs {

    /**
     * LinkedHashSet keeps registration order and drops an entry that two sources both report.
     */
    private static final Set<VideoEncoder> codecs = new LinkedHashSet<>(); 
    private static final Set<AudioStream> containers = new LinkedHashSet<>();

    static {
        codecs.addAll(CodecRegistry.getVideoCodecs());
        codecs.addAll(AppleCodecs.getVideoEncoders());
        codecs.add(ProResVideoEncoder.codecInfo);
        containers.addAll(CodecRegistry.getAudioCodecs());
        containers.addAll(AppleCodecs.getAudioEncoders());
    }
    
    /**
     * The unmodifiable view reflects the static set but rejects changes made through it.
     */
    public static Set<VideoEncoder> getCodecs() {
        return Collections.unmodifiableSet(codecs);
    }
    
    public static Set<AudioStream> getContainers() {                
        return Collections.unmodifiableSet(containers);         
    }    
    
}
