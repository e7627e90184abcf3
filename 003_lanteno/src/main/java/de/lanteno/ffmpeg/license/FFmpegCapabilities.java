/*
 * Queries the loaded FFmpeg libraries once, in the constructor, for their license strings, build
 * configuration flags and registered codec names, and keeps the results as sets. LicenseChecker
 * reads these sets to judge license compatibility.
 */
package de.lanteno.ffmpeg.license;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// the capabilities of the local ffmpeg installation
public class FFmpegCapabilities {

    private final Set<String> licenses;
    private final Set<String> configurations;
    private final Set<String> codecs;

    public FFmpegCapabilities() {
        this.licenses = loadLicenses();
        this.configurations = loadConfigurations();
        this.codecs = loadCodecNames();
    }

    public Set<String> getLicenses() {
        return licenses;
    }

    public Set<String> getConfigurations() {
        return configurations;
    }

    public Set<String> getCodecs() {
        return codecs;
    }

    static Set<String> loadLicenses() {
        // The avcodec and avformat licenses are merged, so if both report the same text the set
        // holds one entry.
        return Set.copyOf(
            List.of(AVCodecLib.avcodec_license().readUtf8(Integer.MAX_VALUE),
                AVFormatLib.avformat_license().readUtf8(Integer.MAX_VALUE)));
    }

    static Set<String> loadConfigurations() {
        Set<String> configurations = new HashSet<>();
        configurations.addAll(
            Arrays.asList(AVCodecLib.avcodec_configuration().readUtf8(Integer.MAX_VALUE).split(" ")));
        configurations.addAll(
            Arrays.asList(AVFormatLib.avformat_configuration().readUtf8(Integer.MAX_VALUE).split(" ")));
        return Set.copyOf(configurations);
    }

    static Set<String> loadCodecNames() {
        Set<String> codecs = new HashSet<>();
        // One opaque iteration cursor is reused across calls. av_codec_iterate advances it and
        // returns null after the last codec, which ends the loop.
        PPointer p = PPointer.allocate(Void.class);
        for (;;) {
            Pointer codec = AVCodecLib.av_codec_iterate(p);
            if (codec == null) {
                break;
            }
            // Duplicate names collapse into one entry. The result is a plain HashSet, not a copy
            // like the other two sets.
            codecs.add(((AVCodec) codec.get()).name());
        }
        return codecs;
    }
}
