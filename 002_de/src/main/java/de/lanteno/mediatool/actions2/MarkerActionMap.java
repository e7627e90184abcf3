/*
 * Builds an action map with one ShortcutActionBinding per ShortcutAction constant, keyed by its
 * label and skipping GET_INFO. PlayerController creates it lazily in initStreams.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.base.PredicateFactory;
import de.lanteno.swing2.SwingApplication;

import javax.swing.ActionMap;

class MarkerActionMap extends ActionMap {
	
	MarkerActionMap(PlayerController player, SwingApplication resources) {
		
		// initialize marker shortcuts		
		for(ShortcutAction a : ShortcutAction.values()) {
			if (PredicateFactory.anyOf(new ShortcutAction[]{ShortcutAction.GET_INFO}).apply(a)) {
				continue;
			}			
			put(a.getLabel(), new ShortcutActionBinding(player, a, resources));
		}		
	}

}
