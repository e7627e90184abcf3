/*
 * Read access to a group of attributes looked up by name, with the value type chosen by the
 * caller.
 */
package de.lanteno.attribute;

import java.util.List;

public interface AttributeSet2 {

	<T> Attribute2<T> getAttribute(String name);
	
	<T> T getValue(String name);
	
	List<Attribute2> getAttributes();
	
}
