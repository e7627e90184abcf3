/*
 * Declares adding, removing and listing Constraint listeners, returned as a set.
 */
package de.lanteno.scheduling;

import java.util.Set;

public interface Listenable {
	
	void addListener(Constraint listener);

	void removeListener(Constraint listener);

	Set<Constraint> getListeners();

}
