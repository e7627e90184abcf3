/*
 * Clears the owning BrowsePanel's ignoreColumnProperties flag whenever the column layout really
 * changes: a column is added or removed, moved to a different index, or given a new preferred
 * width. Every event is also logged at trace level. Margin and selection changes are ignored.
 */
package de.lanteno.mediatool.filter;

import java.beans.PropertyChangeEvent;
import java.util.EventObject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.event.TableColumnModelExtListener;

class ColumnChangeListener implements TableColumnModelExtListener {

  final BrowsePanel owner;
  
  ColumnChangeListener(BrowsePanel owner) {
    this.owner = owner;
  }
  
  /**
   * Uses the column's identifier as its name only when the event comes from a TableColumn whose
   * identifier is non-null, and otherwise uses "n/a". This way the trace lines never fail on an
   * unnamed column or on an event from another source.
   */
  private String describeSource(EventObject e) {
    if (e.getSource() instanceof TableColumn) {
      Object identifier = ((TableColumn)e.getSource()).getIdentifier();
      if (identifier != null) return identifier.toString();
    }
    return "n/a";
  }

  @Override
  public void columnAdded(TableColumnModelEvent e) {

    // The isTraceEnabled guard skips building the log arguments, including describeSource, when
    // trace logging is off.
    if (BrowsePanel.LOG.isTraceEnabled()) {
      BrowsePanel.LOG.trace("{} column added from {} to {}", 
          describeSource(e), e.getFromIndex(), e.getToIndex());
    }
    
    owner.ignoreColumnProperties = false;
  }
  
  @Override
  public void columnRemoved(TableColumnModelEvent e) {
    
    if (BrowsePanel.LOG.isTraceEnabled()) {
      BrowsePanel.LOG.trace("{} column removed from {} to {}", 
          describeSource(e), e.getFromIndex(), e.getToIndex());
    }
    
    owner.ignoreColumnProperties = false;
  }
  
  @Override
  public void columnMoved(TableColumnModelEvent e) {

    // A move whose from and to indexes are equal changes no position, so it is neither logged nor
    // allowed to clear the flag.
    if (e.getFromIndex() != e.getToIndex()) {

      if (BrowsePanel.LOG.isTraceEnabled()) {
        BrowsePanel.LOG.trace("{} column moved from {} to {}", 
            describeSource(e), e.getFromIndex(), e.getToIndex());
      }

      owner.ignoreColumnProperties = false;
    }
  }

  @Override
  public void columnPropertyChange(PropertyChangeEvent e) {
    
    if (BrowsePanel.LOG.isTraceEnabled()) {
      BrowsePanel.LOG.trace("{} column property '{}' changed from {} to {}", 
          describeSource(e), e.getPropertyName(), e.getOldValue(), e.getNewValue());
    }

    // Only preferredWidth changes count. Any other column property change is logged but leaves the
    // flag as it is.
    if ("preferredWidth".equals(e.getPropertyName())) {
      owner.ignoreColumnProperties = false;
    }
  }
  
  @Override
  public void columnMarginChanged(ChangeEvent e) {
    // Do nothing
  }

  @Override
  public void columnSelectionChanged(ListSelectionEvent e) {
    // Do nothing
  }

}
