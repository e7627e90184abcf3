/*
 * Defines a fixed set of named H.264 profiles as shared constants and keeps them in a static
 * registry for listing and lookup by name. Each constant is built through create, which adds it to
 * the registry, so the registry holds the ten profiles in declaration order.
 */
package de.lanteno.media.av.codec;

import com.google.common.collect.Iterables;

import de.lanteno.base.Predicates2;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.NamedBase;

import java.util.ArrayList;
import java.util.List;

public class H264Profile extends NamedBase {
	
	/**
	 * Must stay declared above the constants: static fields initialize in textual order, and
	 * create would otherwise add to a null list.
	 */
	private static final List<Named2> registry = new ArrayList<>();
	
	public static final H264Profile baseline = create("Baseline");
	public static final H264Profile extended = create("Extended");
	public static final H264Profile main = create("Main");
	public static final H264Profile high = create("High");
	public static final H264Profile high10 = create("High 10");
	public static final H264Profile high10Intra = create("High 10 Intra");
	public static final H264Profile high422 = create("High 4:2:2");
	public static final H264Profile high422Intra = create("High 4:2:2 Intra");
	public static final H264Profile high444 = create("High 4:4:4");
	public static final H264Profile high444Intra = create("High 4:4:4 Intra");
	
	private H264Profile(String name) {
		super(name);
	}
	
	private static H264Profile create(String name) {
		final H264Profile profile = new H264Profile(name);
		registry.add(profile);
		return profile;
	}
	
	public static List<Named2> getAll() {
		// Returns a copy, so changes made by callers never reach the registry.
		return new ArrayList<>(registry);
	}
	
	public static Named2 fromName(String name) {
		// Guava's Iterables.find throws NoSuchElementException when no profile matches, rather
		// than returning null.
		return Iterables.find(registry, Predicates2.nameEquals(name));
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
}
