/*
 * Contract for a named, typed value owned by an attribute set, optionally immutable.
 */
package de.lanteno.attribute;

public interface Attribute2<T> {

	void setValue(T newValue);
	
	T getValue();
	
	T valueOrDefault(T theDefault);
	
	boolean isImmutable();
	
	AttributeSet2 getContainer();
	
	String getName();
	
	Class<? super T> getType();
	
}
