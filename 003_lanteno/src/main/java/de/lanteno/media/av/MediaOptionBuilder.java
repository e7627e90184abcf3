package de.lanteno.media.av;

import de.lanteno.media.codec.ContainerFormat;
import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder pattern factory for creating a {@code MediaOption}.
 *  
 * 
 */
public class MediaOptionBuilder {
	private final String name;
	private final ContainerFormat type;
	private final String displayName;
	private final String description;
	private List<Codec2> options;
	private List<String> aliases;

	/**
	 * {@code MediaOptionBuilder} constructor.
	 * 
	 * @param name
	 *            non-empty name
	 * @param displayName
	 *            user friendly name
	 * @param type
	 *            container format, not null
	 * @param description
	 *            human readable description of this option
	 */
	public MediaOptionBuilder(String name,
			String displayName, ContainerFormat type, String description) {
		// The MediaOption constructor checks these again.
		EmptyChecks.requireNonEmptyString(name);
		Preconditions.checkNotNull(type);
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/**
	 * User friendly name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public ContainerFormat getType() {
		return type;
	}

	public List<Codec2> getOptions() {
		// Null means the value was never set. MediaOption relies on this, for example to fall back
		// to the container's aliases.
		return options != null ? new ArrayList<Codec2>(options) : null;
	}

	public List<String> getAliases() {
		return this.aliases != null ? new ArrayList<String>(this.aliases) : null;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return name;
	}

	/**
	 * Set audio/video options.
	 * 
	 * @return {@code this}.
	 */
	public MediaOptionBuilder setOptions(Codec2... options) {
		// The values are copied, so later changes to the array do not leak in. Each call replaces
		// the earlier list, and a null array throws NullPointerException.
		this.options = new ArrayList<Codec2>(options.length);
		for (int i = 0; i < options.length; i++) {
			this.options.add(options[i]);
		}
		return this;
	}

	/**
	 * Set aliases for this media option.
	 * 
	 * @return {@code this}.
	 */
	public MediaOptionBuilder setAliases(String... aliases) {
		// Same copying and replacement rules as setOptions.
		this.aliases = new ArrayList<String>(aliases.length);
		for (int i = 0; i < aliases.length; i++) {
			this.aliases.add(aliases[i]);
		}
		return this;
	}
	
	/**
	 * Create a new {@code MediaOption} according to the builder's settings.
	 */
	public MediaOption build() {
		// Each call takes a fresh snapshot, so the builder can be reused.
		return new MediaOption(this);
	}
}
