/*
 * Shows the index status as a table. run builds a JXTable over an IndexStatusTableModel, puts it
 * in a borderless scroll pane, and binds its rows to the updater's list of resource view models.
 * The panel only reads that list and never changes it, so the table reflects whatever the updater
 * last wrote. run must be called before the panel shows anything, since the constructor only sets
 * the layout.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.base.ThrowingTask;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.table.FocusTableCellRenderer;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class IndexStatusPanel extends JPanel implements ThrowingTask {

    private final IndexStatusUpdater updater;

    @Inject
    public IndexStatusPanel(IndexStatusUpdater updater) {
        super(new MigLayout(LayoutConstants.createLayout(),
                              LayoutConstants.createRowsSpec(10)));
        this.updater = updater;
    }

    @Override
    public void run() {
        // The model is given this panel.
        IndexStatusTableModel model = new IndexStatusTableModel(this);
        JXTable table = new JXTable(model);
        table.setDefaultRenderer(String.class, new FocusTableCellRenderer());
        table.getTableHeader().setReorderingAllowed(false);
        // Assumes the model has at least six columns; with fewer, getColumn throws.
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(4).setPreferredWidth(200);
        table.getColumnModel().getColumn(5).setPreferredWidth(40);

        JScrollPane tablePane = new JScrollPane(table);
        tablePane.setBorder(BorderFactory.createEmptyBorder());
        // The scroll step is set only outside Windows, as 3 scaled for the screen DPI.
        if (!Platform.isWindows()) {
            tablePane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }

        // The scroll pane grows horizontally and spans all layout columns.
        add(tablePane, "growx, span");

        // Links the table rows to the updater's items, which the updater changes every 500 ms.
        Bindings2.tableItemsBinding(table, updater.getIndexModel().getItems());
    }
}
