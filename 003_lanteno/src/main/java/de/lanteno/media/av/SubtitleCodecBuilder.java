/*
 * Builder for subtitle codecs that adds only the enabled flag to the base builder.
 */
package de.lanteno.media.av;

public class SubtitleCodecBuilder extends CodecBuilder {
    public SubtitleCodecBuilder(String drlName, String name) {
        super(drlName, name);
    }

    public SubtitleCodecBuilder withEnabled(boolean f) {
        // The super call runs the base implementation, not the override below that delegates here;
        // the cast holds only if that method returns this builder.
        return (SubtitleCodecBuilder) super.setEnabled(f);
    }

    public SubtitleCodec build() {
        return new SubtitleCodec(name, description, enabled);
    }

    @Override
    public CodecBuilder setEnabled(boolean f) {
        return withEnabled(f);
    }
}
