/*
 * Orders map entries by their Integer value, largest first: compareByCount swaps the operands, so
 * counts 2 and 5 sort as 5, then 2.
 */
package de.lanteno.mediatool.preanalyze;

import java.util.Comparator;
import java.util.Map;

final class EntryCountComparator implements Comparator {
	
	public int compareByCount(Map.Entry<?, Integer> o1, Map.Entry<?, Integer> o2) {
		return o2.getValue().compareTo(o1.getValue());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByCount((Map.Entry<?, Integer>)o1, (Map.Entry<?, Integer>)o2);
	}
}
