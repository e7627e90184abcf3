/*
 * Collects a name, description and lossless flag and builds a DataCodec from them. withFlag and
 * the setLossless override both end in the superclass setLossless, so either call sets the flag.
 */
package de.lanteno.media.codec;

public class DataCodecBuilder extends CodecTypeBuilder {

    public DataCodecBuilder(String name, String description) {
        super(name, description);
    }

    public DataCodecBuilder withFlag(boolean lossless) {
        return (DataCodecBuilder) super.setLossless(lossless);
    }

    public DataCodec build() {
        return new DataCodec(this.name, this.description, this.lossless);
    }

    @Override
    public CodecTypeBuilder setLossless(boolean lossless) {
        return withFlag(lossless);
    }
}
