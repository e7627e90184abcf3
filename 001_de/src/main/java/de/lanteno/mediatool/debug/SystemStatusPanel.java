/*
 * Panel showing heap and non-heap memory figures and a media container detection time, all read
 * from the injected MemoryMonitor. run lays out three titled sections. Each value is a
 * SelectableLabel kept current: the memory rows through change listeners on the usage properties,
 * and the detection row through a string binding.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.base.ThrowingTask;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.media.components.DurationFormatter;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.model.MemoryUsageViewModel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.plaf.dark.UI;

import java.lang.management.MemoryUsage;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;

import javax.inject.Inject;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Displays the current memory consumption and the media container detection time.
 */
public class SystemStatusPanel extends JPanel implements ThrowingTask {

  private final MemoryMonitor model;
  
  /**
   * Holds what ListenerGroup.addChangeListener returns. Each call receives the previous value, so
   * the listeners of both memory sections pass through this one field.
   */
  private ListenerGroup memoryListener;

  @Inject
  public SystemStatusPanel(MemoryMonitor model) {
    super(new MigLayout(LayoutConstants.createLayoutWithSideInsets(true, true), LayoutConstants.createRowsSpec(10)));
    
    this.model = model;
  }

  @Override
  public void run() {
    MemoryUsageViewModel memoryUsage = model.getMemoryBean();
    
    addSectionTitle(Resources.getText("DebugConsole.SystemStatus.Label.HeapMemoryUsage"));
    addMemoryUsage(memoryUsage.heapUsageProperty());

    addSectionTitle(Resources.getText("DebugConsole.SystemStatus.Label.NonHeapMemoryUsage"));
    addMemoryUsage(memoryUsage.nonHeapUsageProperty());

    addSectionTitle(Resources.getText("DebugConsole.SystemStatus.Label.MediaContainerDetection"));
    // The row starts with the current formatted value, and the binding below updates it whenever
    // usedBytesProperty changes.
    SelectableLabel label = addRow(Resources.getText("DebugConsole.SystemStatus.Label.MediaContainerDetection.Time"), DurationFormatter.format(model.getMemoryBean().getUsedBytes()));
    Bindings2.titledBinding(label, Bindings.createStringBinding(() -> DurationFormatter.format(model.getMemoryBean().getUsedBytes()), model.getMemoryBean().usedBytesProperty()));
  }

  /**
   * Adds rows for initial, used, committed and, when defined, maximum memory, then rewrites their
   * text from each new MemoryUsage. The property must hold a value when this is called, because
   * usage.get() is dereferenced at once.
   */
  private void addMemoryUsage(ObjectProperty<MemoryUsage> usage) {
    SelectableLabel initial = addRow(Resources.getText("DebugConsole.SystemStatus.Label.Memory.Initial"), formatBytes(usage.get().getInit()));
    SelectableLabel used = addRow(Resources.getText("DebugConsole.SystemStatus.Label.Memory.Used"), formatBytes(usage.get().getUsed()));
    SelectableLabel committed = addRow(Resources.getText("DebugConsole.SystemStatus.Label.Memory.Committed"), formatBytes(usage.get().getCommitted()));
    // A maximum of -1 means none is defined. In that case the Max row is left out, and the
    // listener skips it through the null check.
    SelectableLabel max = usage.get().getMax() == -1 ? null : addRow(Resources.getText("DebugConsole.SystemStatus.Label.Memory.Max"), formatBytes(usage.get().getMax()));
    
    this.memoryListener = ListenerGroup.addChangeListener(memoryListener, usage, (observable, oldUsage, newUsage) -> {
      initial.setText(formatBytes(newUsage.getInit()));
      used.setText(formatBytes(newUsage.getUsed()));
      committed.setText(formatBytes(newUsage.getCommitted()));
      if (max != null) {
        max.setText(formatBytes(newUsage.getMax()));
      }
    });
}

  private String formatBytes(long bytes) {
    // The value is passed both as decimal megabytes and as raw bytes; for 52428800 bytes the first
    // is 52.4288. A value of -1 prints "<undefined>".
    return bytes == -1 ? "<undefined>" : Resources.formatText("DebugConsole.SystemStatus.Label.Memory.Bytes", bytes / 1000000.0, bytes);
  }

  private void addSectionTitle(String text) {
    // Title and separator each span the full row and wrap, so the next addRow starts on a fresh
    // line.
    add(new JLabel(text), "wrap, span, gaptop " + LayoutConstants.PANEL_GAP);
    add(new JSeparator(), "wrap, span, growx, gapbottom " + LayoutConstants.GAP_Y);
  }

  private SelectableLabel addRow(String text, String value) {
    // The label is right-aligned over three cells and top-aligned, and the value then spans the
    // rest of the row.
    CC constraintsLableField = UI.rightAlignConstraints().span(3).alignY("top");
    JLabel fieldLabel = UI.createFieldLabel(text);
    SelectableLabel fieldValue = new SelectableLabel(value);

    add(fieldLabel, constraintsLableField.newline());
    add(fieldValue, "span");
    
    return fieldValue;
  }
}
