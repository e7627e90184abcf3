/*
 * Holds the name, description and lossless flag for a codec builder; the flag stays false unless
 * setLossless is called, and that setter returns this for chaining.
 */
package de.lanteno.media.codec;

public abstract class CodecTypeBuilder {

    protected final String name;
    protected final String description;
    protected boolean lossless;

    public CodecTypeBuilder(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public CodecTypeBuilder setLossless(boolean lossless) {
        this.lossless = lossless;
        return this;
    }
}
