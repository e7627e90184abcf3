package de.lanteno.media.codec;

import de.lanteno.base.Checks;
import de.lanteno.base.Named2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;

/** A descriptor of a media format with its container format, mime-type, file-extension, codecs and tags. */
public class Descriptor implements Named2{

    /** Name associated with this container format. */
    private final String name;
    /**
     * Required to be non-null, and used as the tag fallback.
     */
    private final ContainerFormat codec;
    /** Mime-type used to describe this format. */
    private final String type;
    /**
     * May be null. It is not checked.
     */
    private final String fileExtension;
    /** Contained media streams of this type. */
    private final List<Codec> components;
    /** Tags of this format. */
    private final List<String> tags;

    /**
     * The builder's getters return copies, so later builder changes do not reach this descriptor.
     * Name must be non-empty and codec non-null. Type, extension, components and tags may be null.
     */
    Descriptor(DescriptorBuilder builder) {

        this.components = builder.getComponents();
        this.tags = builder.getTags();
        this.name = builder.getName();
        this.type = builder.getType();
        this.codec = builder.getCodec();
        this.fileExtension = builder.getFileExtension();

        Checks.checkStringNotEmpty(name);
        checkNotNull(codec);
    }

    @Override
    public String getName(){
        return name;
    }

    /** Returns the MIME-type this format is associated with. */
    public String getMimeType() {
        return type;
    }

    /** Returns the container format. */
    public ContainerFormat getCodec() {
        return codec;
    }

    /** Returns the file-extension of this format. */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Returns a copy, or null when no components were set.
     */
    public List<Codec> getComponents() {
        return components != null ? new ArrayList<>(components) : null;
    }

    /** Returns the tags of this format or, if none are set, the extensions of its container format. */
    public List<String> getTags() {
        // Returns the stored list itself, not a copy.
        return tags == null ? codec.getExtensions() : tags;
    }

    public List<VideoCodec> getVideoComponents() {

        // Null when no components were set. Empty when none are VideoCodec.
        return components != null ? newArrayList(filter(components, VideoCodec.class)) : null;
    }

    public List<AudioCodec> getAudioComponents() {

        return components != null ? newArrayList(filter(components, AudioCodec.class)) : null;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders by lower-cased name, so case differences do not affect order.
     */
    public static Comparator<Descriptor> comparator() {
        return new DescriptorNameComparator();
    }
}
