package de.lanteno.me.resource;

import de.lanteno.media.components.transcoding.AudioChannelMapping2;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Every setting is optional and may be null.
 */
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
     * Each JSON value, a lowercase constant name, wraps one AudioChannelMapping2 constant.
     */
    @SuppressWarnings("unused")
    public enum TrackHandlingOption {
        automatic(AudioChannelMapping2.AUTOMATIC),
        keep_first_track_only(AudioChannelMapping2.KEEP_FIRST_TRACK_ONLY),
        keep_layout(AudioChannelMapping2.KEEP_LAYOUT),
        split_to_mono(AudioChannelMapping2.SPLIT_TO_MONO),
        combine_to_stereo(AudioChannelMapping2.COMBINE_TO_STEREO),
        /**
         * The API name "custom" maps to CUSTOM_MAPPING, so the two names differ.
         */
        custom(AudioChannelMapping2.CUSTOM_MAPPING);

        private final AudioChannelMapping2 audioTrackHandlingOption;

        TrackHandlingOption(AudioChannelMapping2 audioTrackHandlingOption) {
            this.audioTrackHandlingOption = audioTrackHandlingOption;
        }

        public AudioChannelMapping2 getAudioTrackHandlingOption() {
            return audioTrackHandlingOption;
        }
    }
}
