/*
 * Lookup contract for keyed callback registries and their values.
 */
package de.lanteno.settings;

import java.util.List;

public interface Registry {

	<T> CallbackRegistry<T> getEntry(String key);
	
	<T> T getValue(String key);
	
	List<CallbackRegistry> listEntries();
	
}
