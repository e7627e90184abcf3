/*
 * Pairs a container format with codec options, copying a MediaOptionBuilder's state at
 * construction and validating it there. The option list is handed out as copies, either whole or
 * filtered by video or audio codec type. Aliases fall back to the container format's aliases when
 * the builder set none.
 */
package de.lanteno.media.av;

import de.lanteno.media.codec.ContainerFormat;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.EmptyChecks;
import de.lanteno.base.Functions;
import de.lanteno.base.Named2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A media format with specified codecs. The
 * {@code MediaOption} instances are created through a
 * {@link MediaOptionBuilder} according to the builder pattern.
 *  
 * 
 */
public class MediaOption implements Named2 {
	private final String name;
	private final ContainerFormat type;
	private final String displayName;
	private final String description;
	private final List<Codec2> options;
	private final List<String> aliases;

	/**
	 * The {@code MediaOption} should only be constructed by the
	 * {@link MediaOptionBuilder#build()} method.
	 */
	MediaOption(MediaOptionBuilder builder) {
		// The builder's getters already return copies of its lists, so later builder changes do
		// not reach this object.
		this.options = builder.getOptions();
		this.aliases = builder.getAliases();
		this.name = builder.getName();
		this.displayName = builder.getDisplayName();
		this.type = builder.getType();
		this.description = builder.getDescription();
		// A builder with an empty name or a null type makes construction throw here.
		EmptyChecks.requireNonEmptyString(name);
		Preconditions.checkNotNull(type);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ContainerFormat getType() {
		return type;
	}
	
	public String getDescription() {
		return description;
	}

	public List<Codec2> getOptions() {
		// A null list stays null, so callers must handle both null and empty.
		return options != null ? new ArrayList<Codec2>(options) : null;
	}

	public List<String> getAliases() {
		if (this.aliases == null) {
			return this.type.getAliases();
		} else {
			// Returned directly, not copied, unlike the options list.
			return this.aliases;
		}
	}

	/**
	 * Keeps only VideoCodec elements, in list order; null when no options were set.
	 */
	public List<VideoCodec> getArguments() {
		return options != null ? Lists.newArrayList(Iterables.transform(
				Iterables.filter(options, Predicates.instanceOf(VideoCodec.class)),
				Functions.identityFunction(VideoCodec.class))) : null;
	}

	/**
	 * Same as getArguments, but for AudioCodec elements.
	 */
	public List<AudioCodec> getFlags() {
		return options != null ? Lists.newArrayList(Iterables.transform(
				Iterables.filter(options,
						Predicates.instanceOf(AudioCodec.class)),
				Functions.identityFunction(AudioCodec.class))) : null;
	}

	public String toString() {
		return name;
	}

	/**
	 * Return a comparator that compares MediaOptions based on their string case
	 * insensitive name alphabetical order.
	 */
	public static Comparator<MediaOption> caseInsensitiveOrder() {
		return new Comparator<MediaOption>() {
			public int compare(MediaOption m1, MediaOption m2) {
				Preconditions.checkNotNull(m1);
				Preconditions.checkNotNull(m2);
				// toLowerCase uses the default locale; names that differ only in case compare as
				// 0.
				return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
			}
		};
	}
}
