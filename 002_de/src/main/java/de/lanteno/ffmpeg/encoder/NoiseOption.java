/*
 * One key and value pair, which toText renders as key=value, e.g. c0_strength=20.
 */
package de.lanteno.ffmpeg.encoder;

class NoiseOption {
    private String key;
    private String value;

    public NoiseOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String toText() {
        return key + "=" + value;
    }
}
