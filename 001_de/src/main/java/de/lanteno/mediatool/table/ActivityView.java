/*
 * Mirrors the activity manager's records in a Swing table. The constructor subscribes to the
 * manager, and each added, updated or removed callback is queued onto the event dispatch thread
 * before it touches the table model, so the row list is only changed there. restoreState loads the
 * full current list the same way. Rows are matched by descriptor id, and the model formats
 * progress and estimated end for display.
 */
package de.lanteno.mediatool.table;

import de.lanteno.media.components.activity.ActivityListener;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.activity.ActivityRecord;
import de.lanteno.mediatool.Resources;

import de.lanteno.swing2.ComponentInstaller;

import java.awt.Component;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The activity panel of the main window: one row per activity of the {@link ActivityManager} with
 * its title, status, progress and estimated end. Rows follow the manager's listener calls.
 */
@Singleton
public class ActivityView implements ComponentInstaller {

    /**
     * Both the column count and each header's resource key come from this array, so adding a name
     * adds a column whose header is read from ActivityView.Columns.<name>; getValueAt maps any
     * index past 2 to the estimated end.
     */
    private static final String[] COLUMNS = {"Title", "Status", "Progress", "EstimatedEnd"};

    private final ActivityManager activities;
    private final ActivityTableModel model = new ActivityTableModel();

    @Inject
    public ActivityView(ActivityManager activities) {
        this.activities = activities;
        activities.addListener(new ActivityListener() {
            @Override
            public void onActivityAdded(ActivityRecord activity) {
                SwingUtilities.invokeLater(() -> model.update(activity));
            }

            @Override
            public void onActivityUpdated(ActivityRecord activity) {
                SwingUtilities.invokeLater(() -> model.update(activity));
            }

            @Override
            public void onActivitiesRemoved(String... activityIds) {
                SwingUtilities.invokeLater(() -> model.remove(Arrays.asList(activityIds)));
            }
        });
    }

    /** The table of activities, to be placed in parent. */
    @Override
    public JComponent createComponent(Component parent) {
        JTable table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.setFillsViewportHeight(true);
        return new JScrollPane(table);
    }

    /**
     * Nothing to do here: the listener is attached in the constructor.
     */
    @Override
    public void install() {
    }

    @Override
    public void uninstall() {
    }

    /** Fills the rows with the activities the manager holds now. */
    public void restoreState() {
        // Queued behind any listener updates already pending, then replaces every row at once.
        SwingUtilities.invokeLater(() -> model.setRows(activities.getActivities()));
    }

    private static final class ActivityTableModel extends AbstractTableModel {
        private final List<ActivityRecord> rows = new ArrayList<>();

        void setRows(List<ActivityRecord> records) {
            rows.clear();
            rows.addAll(records);
            fireTableDataChanged();
        }

        /**
         * Updates an existing row in place or appends. With rows A and B, a new record for B
         * replaces row 1 and fires an update of row 1 only, while a record for C goes to index 2
         * as an insert.
         */
        void update(ActivityRecord record) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDescriptor().getId().equals(record.getDescriptor().getId())) {
                    rows.set(i, record);
                    fireTableRowsUpdated(i, i);
                    return;
                }
            }
            rows.add(record);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        void remove(List<String> ids) {
            // A table change is fired only when at least one row matched an id; ids that are not
            // shown are ignored.
            if (rows.removeIf(r -> ids.contains(r.getDescriptor().getId()))) {
                fireTableDataChanged();
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return Resources.getText("ActivityView.Columns." + COLUMNS[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            ActivityRecord record = rows.get(row);
            switch (column) {
                case 0:
                    return record.getTitle();
                case 1:
                    return record.getStatus();
                case 2:
                    // A negative progress shows an empty cell; otherwise it is rounded to a whole
                    // number, so 42.6 shows as "43 %".
                    return record.getProgress() < 0 ? "" : String.format("%.0f %%", record.getProgress());
                default:
                    return record.getEstimatedEnd() == null ? ""
                            : DateFormat.getTimeInstance(DateFormat.SHORT).format(record.getEstimatedEnd());
            }
        }
    }
}
