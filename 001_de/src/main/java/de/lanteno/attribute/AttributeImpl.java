/*
 * Holds one named value with its declared type and owning set. Name and type must be non-null,
 * while value and container may be null. An attribute built as immutable keeps its constructor
 * value, because setValue then throws instead of writing.
 */
package de.lanteno.attribute;

import com.google.common.base.Preconditions;

public class AttributeImpl<T> implements Attribute2<T> {

	private final String name;
	/**
	 * Volatile, so a value written on one thread is visible to readers on other threads without
	 * locking.
	 */
	private volatile T value;
	private final boolean immutable;
	private final Class<? super T> type; 
	private final AttributeSet2 container;
	
	public AttributeImpl(String name, T value, boolean immutable, Class<? super T> type, AttributeSet2 container) {
		Preconditions.checkNotNull(name);
		Preconditions.checkNotNull(type);
		this.name = name;
		this.value = value;
		this.immutable = immutable;
		this.type = type;
		this.container = container;
	}
	
	/**
	 * Builds a new attribute from another one's current name, value, flag, type and container;
	 * later setValue calls on either do not change the other's field.
	 */
	public AttributeImpl(Attribute2<T> attribute) {
		this(attribute.getName(), attribute.getValue(), attribute.isImmutable(), attribute.getType(), attribute.getContainer()); 
	}

	@Override
	public void setValue(T newValue) {
		if (immutable) {
			throw new IllegalStateException("cannot modify immutable attribute '" + name + "'");
		}
		this.value = newValue;
	}

	@Override
	public T getValue() {
		return this.value;
	}

	@Override
	public T valueOrDefault(T theDefault) {
		// A null value counts as unset, so theDefault is returned only in that case.
		return value != null ? value : theDefault;
	}

	@Override
	public boolean isImmutable() {
		return immutable;
	}
	
	@Override
	public AttributeSet2 getContainer() {
		return this.container;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public Class<? super T> getType() {
		return this.type;
	}
	
	public String toString() {
		return String.format("Attribute['%s' <%s>, value=%s]", name, type.getName(), value);
	}

}
