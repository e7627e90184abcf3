/*
 * Holds one observable on/off flag for each metadata field that a given media kind supports, kept
 * in enum declaration order. The key set is fixed at construction. getValues copies the current
 * flags into a read-only map, and getKeys returns the supported fields as an immutable set.
 * getProperty hands out the live flag that views and bindings attach to, and it throws for fields
 * the kind lacks.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.content.MediaKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;

class FieldSelection {

	/**
	 * Insertion order follows MetadataField.values(), and no entries are added or removed after
	 * the constructor.
	 */
	private final LinkedHashMap<MetadataField, BooleanProperty> properties = Maps.newLinkedHashMap();

	/**
	 * For IMAGE only TITLE, DESCRIPTION, RATING and TAGS get a flag, and every new flag starts
	 * false.
	 */
	FieldSelection(MediaKind type) {
		for (MetadataField mmd : MetadataField.values()) {
			if (mmd.supports(type)) {
				properties.put(mmd, new SimpleBooleanProperty());
			}
		}
	}

	Map<MetadataField, Boolean> getValues() {
		// Snapshot copy, so later flag changes do not show up in the returned map.
		HashMap<MetadataField, Boolean> res = Maps.newHashMap();
		properties.forEach((f, p) -> res.put(f, p.getValue()));
		return Collections.unmodifiableMap(res);
	}

	final ImmutableSet<MetadataField> getKeys() {
		// The enum set iterates in ordinal order and is a separate copy of the keys.
		return Sets.immutableEnumSet(properties.keySet());
	}

	BooleanProperty getProperty(@Nonnull MetadataField field) {
		// Throws instead of returning null, so callers must check getKeys first for fields outside
		// the source kind.
		if (!properties.containsKey(field)) {
			throw new IllegalStateException("Field " + field.name() + " not supported.");
		}
		return properties.get(field);
	}
}
