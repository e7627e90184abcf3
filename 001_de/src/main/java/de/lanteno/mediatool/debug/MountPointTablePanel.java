/*
 * Panel showing registered mount points in a JXTable. run builds the table on a
 * MountPointTableModel, attaches MountPointRowListener for double-click details, wraps the table
 * in a borderless scroll pane, and finally binds the rows to the MountPointUpdater's item list.
 * The controller field is package-visible because the details dialog reaches the component factory
 * through it.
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

/**
 * Table which shows all registered mount points.
 *
 */
public class MountPointTablePanel extends JPanel implements ThrowingTask {

  private final MountPointUpdater model;
  
  final MountPointStatusFactory controller;

  @Inject
  public MountPointTablePanel(MountPointUpdater model, MountPointStatusFactory controller) {
    super(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(10)));
    
    this.model = model;
    this.controller = controller;
  }

  @Override
  public void run() {
    MountPointTableModel tableModel = new MountPointTableModel(this);
    JXTable table = new JXTable(tableModel);

    table.setDefaultRenderer(String.class, new FocusTableCellRenderer());
    // Column reordering is turned off, so header positions always match the model's column indexes
    // used below.
    table.getTableHeader().setReorderingAllowed(false);
    // The fifth column gets by far the largest preferred width, 250, against 60 or 40 for the
    // others.
    table.getColumnModel().getColumn(0).setPreferredWidth(60);
    table.getColumnModel().getColumn(1).setPreferredWidth(60);
    table.getColumnModel().getColumn(2).setPreferredWidth(60);
    table.getColumnModel().getColumn(3).setPreferredWidth(40);
    table.getColumnModel().getColumn(4).setPreferredWidth(250);
    
    table.addMouseListener(new MountPointRowListener(this,table));
    
    JScrollPane scrollpane = new JScrollPane(table);
    scrollpane.setBorder(BorderFactory.createEmptyBorder());
    
    if (!Platform.isWindows()) {
      // The scroll step is set only off Windows, to three pixels scaled for screen density.
      scrollpane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
    }

    add(scrollpane, "growx, span");
    
    Bindings2.tableItemsBinding(table, model.getMountPointModel().getItems());
  }
}
