package de.lanteno.media.av.stream.properties;

/**
 * The name of the encoder that wrote a stream, as the container's "encoder" tag gives it.
 */
public final class EncoderInfo {

    private final String encoder;

    private EncoderInfo(String encoder) {
        this.encoder = encoder;
    }

    public static EncoderInfo parse(String encoder) {
        return new EncoderInfo(encoder.trim());
    }

    public String getEncoder() {
        return encoder;
    }

    @Override
    public String toString() {
        return encoder;
    }
}
