/*
 * Builds subtitle tracks: build returns a SubtitleStream tagged MediaType.SUBTITLE, which is
 * validated right after the base constructor copies the builder's values. Its codec is read back
 * as a SubtitleCodec.
 */
package de.lanteno.media.av.builder;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SubtitleCodec;
import de.lanteno.media.av.stream.AudioTrack2;
import de.lanteno.media.av.stream.Track;

public class SubtitleStreamBuilder extends StreamBuilder<SubtitleStreamBuilder> {

    public AudioTrack2 buildSubtitleStream() {
        return new SubtitleStream(this);
    }

    @Override
    public Track build() {
        return this.buildSubtitleStream();
    }

    public static class SubtitleStream extends StreamImpl implements AudioTrack2 {

        private SubtitleStream(SubtitleStreamBuilder builder) {
            super(builder, MediaType.SUBTITLE);
            validate();
        }

        @Override
        public SubtitleCodec getAudioFormat() {
            // Throws ClassCastException if the builder was given a codec of another type; null
            // passes through.
            return (SubtitleCodec) super.getCodec();
        }

        @Override
        public Codec2 getCodec() {
            // Routing getCodec through the cast makes both getters fail or succeed together.
            return getAudioFormat();
        }

        @Override
        public String toString() {
            return "SubtitleStream[" + describeFields() + "]";
        }

    }

}
