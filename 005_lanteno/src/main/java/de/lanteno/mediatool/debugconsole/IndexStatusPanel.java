/*
 * Table panel that lists index queue entries from the injected IndexQueueUpdater, kept current by
 * binding the table to the updater's entry list. A right-click menu selects the row under the
 * menu. Its single action opens an index queue dialog for that row's media provider. The action
 * maps the view row back to the model row, so it still works when the table is sorted.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getMessage;

import de.lanteno.base.Initializable;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.mediatool.debugconsole.model.IndexQueueEntry;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.TableBinder;
import de.lanteno.swing.table.FocusTableCellRenderer;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.process.Platform;

import java.awt.Window;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * The updater must be initialized elsewhere for the rows to fill.
 */
public class IndexStatusPanel extends JPanel implements Initializable {
    private final IndexQueueUpdater updater;

    @Inject
    public IndexStatusPanel(IndexQueueUpdater updater) {
        // Ten-column MigLayout. The scroll pane spans all of it.
        super(new MigLayout(de.lanteno.swing.Layouts.defaultLayout(), de.lanteno.swing.Layouts.columns(10)));
        this.updater = updater;
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public void initialize() {
        // Each initialize call creates a new model for a new table.
        IndexStatusTableModel model = new IndexStatusTableModel(this);
        JXTable table = new JXTable(model);
        table.setDefaultRenderer(String.class, new FocusTableCellRenderer());
        table.getTableHeader().setReorderingAllowed(false);
        // Columns 3, 4 and 5 are queue size, next entry and indexing, as mapped in
        // IndexStatusTableModel.
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(4).setPreferredWidth(200);
        table.getColumnModel().getColumn(5).setPreferredWidth(40);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Off Windows, one wheel step scrolls a DPI-scaled 3 pixels.
        if (!Platform.isWindows()) {
            scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }

        add(scrollPane, "growx, span");

        // Rows follow the updater's entry list. Later edits by the polling thread reach the table
        // through this binding.
        TableBinder.bind(table, updater.getItems().getEntries());

        // Create popup menu
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem indexQueueItem = new JMenuItem(getMessage("DebugConsole.IndexQueue.Action"));
        // The handler reads only the current selection. TablePopupMenuListener sets that selection
        // to the right-clicked row.
        indexQueueItem.addActionListener(e -> {
            Window parentWindow = EventWindows.getWindow(e);

            int selectedRowIndex = table.getSelectedRow();
            // -1 means no row is selected, so nothing opens.
            if (selectedRowIndex < 0) {
                return;
            }
            // JXTable can sort, so the view row must be converted before indexing the entry list.
            int modelIndex = table.convertRowIndexToModel(selectedRowIndex);
            if (modelIndex < 0) {
                return;
            }

            // Reads from the same list the table is bound to, so the model index matches.
            IndexQueueEntry item = updater.getItems().getEntries().get(modelIndex);
            if (item == null) {
                return;
            }

            MediaProvider provider = item.getProvider();
            // A new factory and a new dialog for each click. The dialog owner is the window that
            // holds the menu.
            IndexQueueDialogFactory dialogStarter = new IndexQueueDialogFactory();
            dialogStarter.createDialog().setOwner(parentWindow).setProvider(provider).build().setVisible(true);
        });
        popupMenu.add(indexQueueItem);

        // Select the proper row when popup menu appears
        popupMenu.addPopupMenuListener(new TablePopupMenuListener(this, table, popupMenu));

        // Finished with popup menu
        table.setComponentPopupMenu(popupMenu);
    }
}
