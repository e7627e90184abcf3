/*
 * Base for a report section that tallies one key per context object and writes the tallies as
 * table rows. Subclasses supply extractKey; count is called once per file. writeSection emits a
 * title row followed by one (label, count) row per key, largest count first, e.g. {A=2, B=5} gives
 * the title, then B 5, then A 2.
 */
package de.lanteno.mediatool.preanalyze;

import com.google.common.base.Preconditions;

import de.lanteno.collect.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

abstract class StatisticsSection<CTX, DATA> {
	
	private final String title;
	
	private Map<DATA, Integer> counts = new HashMap<DATA, Integer>();
	
	StatisticsSection(String title) {
		Preconditions.checkNotNull(title, "null title");
		this.title = title;
	}
	
	protected abstract DATA extractKey(CTX ctx);
	
	final void count(CTX key) {
		final DATA value = extractKey(key);;
		// Null keys are dropped; this is how subclasses skip files that lack the needed track.
		if(value != null) {
			if(counts.containsKey(value)) {
				counts.put(value, 1 + counts.get(value));
			} else {
				counts.put(value, 1);
			}
		}
	}
	
	void writeSection(Vector rows) {
		// An empty section writes nothing, not even its title row.
		if(!counts.isEmpty()) {
			addRow(rows, title + ":");

			final List<Map.Entry<DATA, Integer>> list = 
					new ArrayList<Map.Entry<DATA, Integer>>(counts.entrySet());
			// Collections.sort is stable, so keys with equal counts keep the HashMap iteration
			// order, which is not fixed.
			Collections.sort(list, CreateReportActionImpl.byCountDescending());

			for (final Map.Entry<DATA, Integer> entry: list) {
				addRow(rows, keyLabel(entry.getKey()).toString(), entry.getValue());
			}
		}
	}
	
	protected String keyLabel(DATA key) {
		return key.toString(); 
	}
	
	@SuppressWarnings("unchecked")
	private void addRow(Vector rows, Object... values) {
		final Vector<Object> row = new Vector<Object>();
		CollectionUtils.addAll(row, values);
		rows.add(row);
	}
}
