/*
 * Keeps attributes in a name-keyed map that subclasses fill through register, and answers lookups
 * by name. A missing name raises AttributeNotFoundException rather than returning null.
 */
package de.lanteno.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAttributeSet implements AttributeSet2 {

	/**
	 * Insertion order is kept, so getAttributes lists attributes in registration order;
	 * re-registering a name replaces the value but keeps the original position.
	 */
	private Map<String,Attribute2<?>> attributes = new LinkedHashMap<String,Attribute2<?>>();
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> Attribute2<T> getAttribute(String name) {
		// The cast is unchecked, so a wrong T only fails later, when the caller uses the value.
		Attribute2<T> attribute = (Attribute2<T>)attributes.get(name);
		if (attribute == null) {
			throw new AttributeNotFoundException(name);
		}
		return attribute;
	}

	@Override
	public <T> T getValue(String name) {
		return this.<T>getAttribute(name).getValue();
	}
	
	@Override
	public List<Attribute2> getAttributes() {
		// A new list is built on each call, so callers can change it without touching the map.
		return new ArrayList<Attribute2>(attributes.values());
	}

	protected void register(Attribute2<?> attribute) {
		attributes.put(attribute.getName(), attribute);
	}
	
}
