/*
 * Counts how often each extracted value occurs across the analysed items and turns those counts
 * into table rows. Subclasses supply extractValue and may override formatValue. count is final,
 * skips null values and keeps one tally per distinct value in a hash map. addRows emits nothing if
 * no value was counted.
 */
package de.lanteno.mediatool.preanalysis;

import com.google.common.base.Preconditions;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ReportSection<CTX, DATA> {
  private final String title;

  protected ReportSection(String title) {
    Preconditions.checkNotNull(title, "null title");
    this.title = title;
  }

  protected abstract DATA extractValue(CTX ctx);

  private Map<DATA, Integer> counts = new HashMap<>();

  final void count(CTX ctx) {
    final DATA value = extractValue(ctx);
    if (value != null) {
      if (counts.containsKey(value)) {
        counts.put(value, counts.get(value) + 1);
      } else {
        counts.put(value, 1);
      }
    }
  }

  void addRows(Vector rows) {
    if (!counts.isEmpty()) {
      addRow(rows, title + ":");
      List<Map.Entry<DATA, Integer>> entries = new ArrayList<>(counts.entrySet());
      // For example, counts {A=2, B=5} give the rows [title:], [B, 5], [A, 2]. Equal counts keep
      // the map's iteration order, since the list sort is stable.
      entries.sort(CreateReportAction.descendingCountOrder());
      for (Map.Entry<DATA, Integer> entry : entries) {
        addRow(rows, formatValue(entry.getKey()), entry.getValue());
      }
    }
  }

  protected String formatValue(DATA data) {
    return data.toString();
  }

  private void addRow(Vector rows, Object... values) {
    Vector row = new Vector();
    Collections.addAll(row, values);
    rows.add(row);
  }
}
