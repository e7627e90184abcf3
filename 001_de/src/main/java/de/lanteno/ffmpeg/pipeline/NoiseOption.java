package de.lanteno.ffmpeg.pipeline;

/**
 * One key/value pair. The value is emitted as-is, without escaping.
 */
class NoiseOption {
    private String key;
    private String value;

    public NoiseOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String toArgument() {
        return key + "=" + value;
    }
}
