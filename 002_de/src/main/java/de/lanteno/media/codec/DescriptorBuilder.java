package de.lanteno.media.codec;

import de.lanteno.base.Checks;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

/** Builder for {@link Descriptor}s. */
public class DescriptorBuilder {

    private final String name;

    private final ContainerFormat codec;

    private final String type;

    private final String fileExtension;

    private List<Codec> components;

    private List<String> tags;

    /** Creates a new builder. */
    public DescriptorBuilder(String name, String type, ContainerFormat codec, String fileExtension) {

        // Checks the same rules as Descriptor: non-empty name and non-null codec. Type and
        // extension may be null.
        Checks.checkStringNotEmpty(name);
        checkNotNull(codec);

        this.name = name;
        this.type = type;
        this.codec = codec;
        this.fileExtension = fileExtension;
    }

    /** Returns the name of this format. */
    public String getName() {
        return name;
    }

    /** Returns the mime-type of this format. */
    public String getType() {
        return type;
    }

    /** Returns the container format of this format. */
    public ContainerFormat getCodec() {
        return codec;
    }

    /** Returns the list of components or null if none are set. */
    public List<Codec> getComponents() {
        // Copying keeps callers and built Descriptors from changing this list.
        return components != null ? new ArrayList<>(components) : null;
    }

    /** Returns the list of tags or null if none are set. */
    public List<String> getTags() {
        return tags != null ? new ArrayList<>(tags) : null;
    }

    /** Returns the file-extension of this format. */
    public String getFileExtension() {
        return fileExtension;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces earlier components. Calling with no arguments yields an empty list, not null.
     */
    public DescriptorBuilder setComponents(Codec... components) {

        this.components = new ArrayList(components.length);
        for (int i = 0; i < components.length; i++) {
            this.components.add(components[i]);
        }

        return this;
    }

    /**
     * Any call, even with no arguments, makes tags non-null. That turns off Descriptor's fallback
     * to container extensions.
     */
    public DescriptorBuilder setTags(String... tags) {

        this.tags = new ArrayList(tags.length);
        for (int i = 0; i < tags.length; i++) {
            this.tags.add(tags[i]);
        }

        return this;
    }

    /**
     * Each call builds an independent Descriptor from copies of the current lists.
     */
    public Descriptor build() {
        return new Descriptor(this);
    }
}
