/*
 * Panel that shows a mount point's properties as read-only text. run must be called after
 * construction. It reads the volume source from the injected VolumeNameResolver, formats it with
 * describeMountPoint, and places the text area in a single full-width form row whose label comes
 * from resources.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;

import javax.inject.Inject;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Description of a {@link MountPoint mount point}.
 *
 */
public class MountPointDetailsPanel extends JPanel implements ThrowingTask {

  private final VolumeNameResolver model;

  @Inject
  public MountPointDetailsPanel(VolumeNameResolver model) {
    super(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(4)));
    
    this.model = model;
  }

  @Override
  public void run() {
    // The text is fixed when run executes, so later changes to the mount point are not shown.
    JTextArea textarea = new JTextArea(describeMountPoint(model.getVolumeSource()));
    // Wrapping keeps long paths inside the column. The eleven rows match the eleven lines written
    // on Windows; elsewhere ten lines are written.
    textarea.setLineWrap(true);
    textarea.setRows(11);
    textarea.setEditable(false);
    
    FormBuilder.builder()
      .style(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
      .into(this)
      .sectionTitles(true)
      .factory(Resources.getFactory())
      .row("DebugConsole.MountPointStatus.Label.MountPointDetails", textarea, WidthSize.FULL) 
      .build();
  }

  /**
   * Writes one "label: value" line per property, with labels taken from resources. StringBuilder
   * prints a null value as the text null. The last line, ReadOnly, has no trailing separator.
   */
  private String describeMountPoint(MountPoint source) {
    StringBuilder builder = new StringBuilder();
   
    builder.append(Resources.getText("DebugConsole.MountPointStatus.Label.MediaName"))
      .append(": ").append(source.getLabel()).append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.InternalName")).append(": ").append(source.getInternalName())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.Path")).append(": ").append(source.getPath())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.UUID")).append(": ").append(source.getUuid())
      .append(LineSeparators.lineSeparator());
   
    // The volume name line is written only on Windows; VolumeNameResolver.lookupVolumeName
    // resolves it from the internal name.
    if (Platform.isWindows()) {
      builder.append(Resources.getText("DebugConsole.MountPointStatus.Label.WindowsVolumeName")).append(": ").append(VolumeNameResolver.lookupVolumeName(source.getInternalName())).append(LineSeparators.lineSeparator());
    }

    // The Volatile line is filled from isTemporary, and every boolean prints as true or false.
    builder.append(Resources.getText("DebugConsole.MountPointStatus.Label.Registered")).append(": ").append(source.getCreatedAt())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.Internal")).append(": ").append(source.isInternal())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.Ejectable")).append(": ").append(source.isEjectable())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.Network")).append(": ").append(source.isNetwork())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.Volatile")).append(": ").append(source.isTemporary())
      .append(LineSeparators.lineSeparator()).append(Resources.getText("DebugConsole.MountPointStatus.Label.ReadOnly")).append(": ").append(source.isReadOnly());

    return builder.toString();
  }

}
