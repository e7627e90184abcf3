/*
 * Holds the state shared by codec builders: name and description fixed at construction, plus
 * lossless and enabled flags that start false and are set through setters returning this for
 * chaining.
 */
package de.lanteno.media.av;

public abstract class CodecBuilder {

    protected final String name;
    protected final String description;
    protected boolean lossless;
    protected boolean enabled;

    public CodecBuilder(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public CodecBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CodecBuilder setLossless(boolean lossless) {
        this.lossless = lossless;
        return this;
    }
}
