/*
 * Listens to a SwingX table column model and clears the panel's skipColumnProperties flag whenever
 * the column layout really changes. That happens when a column is added or removed, moved to a
 * different index, or its preferredWidth property changes. Other property changes are only
 * trace-logged, and margin or selection changes do nothing. The flag is written straight into the
 * panel's field.
 */
package de.lanteno.mediatool.browse;

import java.beans.PropertyChangeEvent;
import java.util.EventObject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.event.TableColumnModelExtListener;

class ColumnModelListener implements TableColumnModelExtListener {

    final BrowsePanel panel;

    ColumnModelListener(BrowsePanel panel) {
        this.panel = panel;
    }

    /**
     * Gives a label for trace logs: the column identifier when the event source is a TableColumn
     * that has one, otherwise n/a, as for events whose source is not a column.
     */
    private String columnName(EventObject e) {
        if (e.getSource() instanceof TableColumn) {
            Object identifier = ((TableColumn) e.getSource()).getIdentifier();
            if (identifier != null) {
                return identifier.toString();
            }
        }
        return "n/a";
    }

    @Override
    public void columnPropertyChange(PropertyChangeEvent evt) {
        if (BrowsePanel.LOG.isTraceEnabled()) {
            BrowsePanel.LOG.trace("{} column property '{}' changed from {} to {}", columnName(evt), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
        // Only width changes count as a layout change; other column properties leave the flag as
        // it is.
        if ("preferredWidth".equals(evt.getPropertyName())) {
            panel.skipColumnProperties = false;
        }
    }

    @Override
    public void columnAdded(TableColumnModelEvent evt) {
        if (BrowsePanel.LOG.isTraceEnabled()) {
            BrowsePanel.LOG.trace("{} column added from {} to {}", columnName(evt), evt.getFromIndex(), evt.getToIndex());
        }
        panel.skipColumnProperties = false;
    }

    @Override
    public void columnRemoved(TableColumnModelEvent evt) {
        if (BrowsePanel.LOG.isTraceEnabled()) {
            BrowsePanel.LOG.trace("{} column removed from {} to {}", columnName(evt), evt.getFromIndex(), evt.getToIndex());
        }
        panel.skipColumnProperties = false;
    }

    @Override
    public void columnMoved(TableColumnModelEvent evt) {
        // A move event with equal from and to indices changes no order, so it neither logs nor
        // clears the flag.
        if (evt.getFromIndex() != evt.getToIndex()) {
            if (BrowsePanel.LOG.isTraceEnabled()) {
                BrowsePanel.LOG.trace("{} column moved from {} to {}", columnName(evt), evt.getFromIndex(), evt.getToIndex());
            }
            panel.skipColumnProperties = false;
        }
    }

    @Override
    public void columnMarginChanged(ChangeEvent evt) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent evt) {
    }
}
