/*
 * Shows one index queue's requests in a modeless, resizable table dialog. Apply is relabelled as
 * Refresh and Cancel as Close. The table is bound to the queue's item list, so a refresh of the
 * queue is what updates the rows.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.formatText;
import static de.lanteno.mediatool.Resources.getText;

import de.lanteno.swing.Bindings2;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.table.FocusTableCellRenderer;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.process.Platform;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Void result type: the dialog only displays data and returns nothing.
 */
public class IndexQueueDialog extends ButtonDialog<Void> {
	private final IndexQueue queue;

	@Inject
	public IndexQueueDialog(Window parent, IndexQueue itemsSource) {
		// A null owner is passed, so the window is not tied to any parent. The title is formatted
		// with the queue's name.
		super(
                null,
                formatText("DebugConsole.IndexQueue.Title", itemsSource.getName()),
                Dialog.ModalityType.MODELESS,
                ButtonType.RESIZABLE,
                ButtonType.APPLY_BUTTON,
                ButtonType.CANCEL_BUTTON);
		this.queue = itemsSource;
	}

	@Override
	protected void buildContent(Container contentPane) {
		// One growing fill cell with no insets, so the scroll pane takes all space.
		contentPane.setLayout(new MigLayout("insets 0,gap 0,fill", "[fill,grow]", "[top,grow,fill]"));

        // The inherited Cancel and Apply buttons are reused as Close and Refresh. onApply below
        // gives Refresh its effect.
        cancelButton.setText(getText("DebugConsole.IndexQueue.Labels.Close"));
        applyButton.setText(getText("DebugConsole.IndexQueue.Labels.Refresh"));

	    // Each dialog creates its own model, and all its columns report String.
	    IndexQueueTableModel model = new IndexQueueTableModel(this);
        JXTable table = new JXTable(model);
        table.setDefaultRenderer(String.class, new FocusTableCellRenderer());
        table.getTableHeader().setReorderingAllowed(false);
        // Column 0 is the path and column 2 the priority, as mapped in IndexQueueTableModel.
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getColumnModel().getColumn(2).setPreferredWidth(60);

        JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Off Windows, one scroll step moves a DPI-scaled 3 pixels.
		if (!Platform.isWindows()) {
			scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
		}

        // The minimum size keeps the table at least 990 by 600 at the start.
        contentPane.add(scrollPane, "gap 0,hmin 600,wmin 990");

        Bindings2.tableItemsBinding(table, queue.getItems());
	}

	@Override
	protected void onApply() {
		// Only asks the queue to reload. The table changes through the binding made in
		// buildContent.
		queue.refresh();
	}
}
