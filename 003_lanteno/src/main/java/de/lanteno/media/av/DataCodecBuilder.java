/*
 * Builds DataCodec instances; each build call constructs, and so registers, another codec.
 */
package de.lanteno.media.av;

public class DataCodecBuilder extends CodecBuilder {

    public DataCodecBuilder(String name, String description) {
        super(name, description);
    }

    public DataCodecBuilder withLossless(boolean lossless) {
        return (DataCodecBuilder) super.setLossless(lossless);
    }

    public DataCodec build() {
        return new DataCodec(this.name, description, this.lossless);
    }

    @Override
    public CodecBuilder setLossless(boolean lossless) {
        return this.withLossless(lossless);
    }
}
