/*
 * Pairs a Codec2 with a display name, taken from the codec once at construction or given
 * explicitly, and returns that stored name from getName.
 */
package de.lanteno.media.av;

import de.lanteno.base.Named2;

public abstract class CodecNamed implements Named2 {

    private final Codec2 codec;

    private final String name;

    public CodecNamed(Codec2 codec) {
        this.codec = codec;
        this.name = codec.getName();
    }

    public CodecNamed(Codec2 codec, String name) {
        this.codec = codec;
        this.name = name;
    }

    public Codec2 getCodec() {
        return codec;
    }

    @Override
    public String getName() {
        return name;
    }

}
