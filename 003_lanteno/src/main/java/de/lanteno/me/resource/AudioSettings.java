/*
 * Audio output settings for transcoding: codec, bit rate, sample rate, track handling, copy and
 * suppress flags, and explicit tracks, each nullable.
 */
package de.lanteno.me.resource;

import de.lanteno.media.components.transcoding.AudioMappingMode;

import jakarta.annotation.Nullable;

import java.util.List;

public record AudioSettings(
        @Nullable
        String codec,

        @Nullable
        Integer bitRate,

        @Nullable
        Integer sampleRate,

        @Nullable
        TrackHandlingOption trackHandling,

        @Nullable
        Boolean copy,

        @Nullable
        Boolean suppress,

        @Nullable
        List<AudioTrack> tracks
) {
    /**
     * Each JSON value, a lowercase constant name, wraps one AudioMappingMode constant.
     */
    @SuppressWarnings("unused")
    public enum TrackHandlingOption {
        /**
         * custom is the only constant whose AudioMappingMode name, CUSTOM_MAPPING, differs from
         * its own by more than letter case. Renaming any constant changes the JSON value that
         * clients must send.
         */
        automatic(AudioMappingMode.AUTOMATIC),
        keep_first_track_only(AudioMappingMode.KEEP_FIRST_TRACK_ONLY),
        keep_layout(AudioMappingMode.KEEP_LAYOUT),
        split_to_mono(AudioMappingMode.SPLIT_TO_MONO),
        combine_to_stereo(AudioMappingMode.COMBINE_TO_STEREO),
        custom(AudioMappingMode.CUSTOM_MAPPING);

        private final AudioMappingMode audioTrackHandlingOption;

        TrackHandlingOption(AudioMappingMode audioTrackHandlingOption) {
            this.audioTrackHandlingOption = audioTrackHandlingOption;
        }

        /**
         * Callers use this getter to convert the parsed option into the transcoding mode.
         */
        public AudioMappingMode getAudioTrackHandlingOption() {
            return audioTrackHandlingOption;
        }
    }
}
