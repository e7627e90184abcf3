/*
 * Generic counting bucket. A subclass extracts one DATA value from a context, and the section
 * tallies how many contexts produced each distinct value. Those tallies become table rows under
 * the section title.
 */
package de.lanteno.mediatool.preanalysis;

import com.google.common.base.Preconditions;

import de.lanteno.collect.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

abstract class ReportSection<CTX,DATA> {

        private final String title;

        protected abstract DATA extract(final CTX context);

        /**
         * Equal DATA values share one entry, so the counts depend on DATA's equals and hashCode.
         */
        private Map<DATA,Integer> counts = new HashMap<>();

        ReportSection(String heading) {
            Preconditions.checkNotNull(heading, "null title");
            this.title = heading;
        }

        /**
         * A null extraction adds nothing. A value's first occurrence stores 1 and each repeat adds
         * 1, so a value seen in three files reads 3.
         */
        final void count(final CTX context) {
            DATA value = extract(context);
            if (value == null) {
                return;
            }
            if (!counts.containsKey(value)) {
                counts.put(value, 1);
            } else {
                counts.put(value, counts.get(value) + 1);
            }
        }

        /**
         * An empty section writes no rows; otherwise it writes a "title:" row followed by one
         * label-and-count row per value, highest count first.
         */
        private void writeRows(Vector data) {
            if (!counts.isEmpty()) {
                addRow(data, title + ":");
                List<Map.Entry<DATA,Integer>> values = new ArrayList<>(counts.entrySet());
                values.sort(CreateReportAction.byCountDescending());
                for (Map.Entry<DATA,Integer> e : values) {
                    addRow(data, label(e.getKey()), e.getValue());
                }
            }
        }

        /**
         * Subclasses may override this to change the displayed text; the default uses the key's
         * toString.
         */
        protected String label(DATA key) {
            return key.toString();
        }

        private void addRow(Vector data, Object... value) {
            Vector row = new Vector();
            CollectionUtils.addAll(row, value);
            data.add(row);
        }

    }
