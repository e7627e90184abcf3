/*
 * Lets the user decide how to handle a copy or move whose target already exists, and turns the
 * choice into a FileCopyTask. layoutContent places two top-aligned columns side by side. The left
 * column holds a header and two info panels, one for the existing file and one for the incoming
 * resource. The right column holds one radio button per ConflictPolicy and an always-use check
 * box. getResult delegates to buildResult, which maps the selected button back to a ConflictPolicy
 * and, when the box is ticked, also stores that policy so getAlwaysUseAction can report it
 * afterwards.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.Holder;
import de.lanteno.media.components.index.ConflictPolicy;
import de.lanteno.media.components.index.FileCopyTask;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Timestamp;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileSystemView;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

class ConflictDialog extends BaseDialog {

  private final RegularFile source;
  private final File file;
  /**
   * Set only by buildResult when the always-use box is ticked; read back through
   * getAlwaysUseAction.
   */
  private final Holder<ConflictPolicy> resolution = new Holder<>();
  /**
   * Holds every policy radio button; each button's action command is its policy's enum name, which
   * buildResult relies on to map the selection back with valueOf.
   */
  private ButtonGroup actionGroup = new ButtonGroup();
  /**
   * Created in layoutContent, so buildResult needs the content to have been laid out first.
   */
  private JCheckBox alwaysUseCheckBox;

  public ConflictDialog(Window owningWindow, String title,
      DialogOption ok, DialogOption cancel, File file, RegularFile source) {
    super(owningWindow, title, DialogOption.CANCEL_BUTTON, DialogOption.OK_BUTTON);
    this.file = file;
    this.source = source;

  }

  @Override
  protected void layoutContent(Container contentPanel) {

    // The first label depends on whether the existing file is a directory, while the header and
    // the second label depend on whether the incoming resource is a Folder.
    boolean fileIsDirectory = file.isDirectory();
    boolean isMovingFolder = source instanceof Folder;

    JPanel sectionPanel = new JPanel();
    // A horizontal BoxLayout on the content panel puts the info section and the action column side
    // by side; both are top-aligned so they start at the same edge.
    BoxLayout boxLayout = new BoxLayout(contentPanel, BoxLayout.LINE_AXIS);
    contentPanel.setLayout(boxLayout);
    sectionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    contentPanel.add(sectionPanel);

    sectionPanel.setLayout(new MigLayout(new LC().fillX(), new AC()));

    // The key suffix selects the folder or file variant of the header, e.g. a Folder resource
    // yields Navigator.ConflictsDialog.Texts.TargetFolderExists.
    JLabel headerText = new JLabel(
        Resources.getString("Navigator.ConflictsDialog.Texts." +
            (isMovingFolder ? "TargetFolderExists" : "TargetFileExists")));
    sectionPanel.add(headerText, new CC().wrap());

    String sourceLabel = (fileIsDirectory ?
        Resources.getString("Navigator.ConflictsDialog.Labels.SourceFolder") :
        Resources.getString("Navigator.ConflictsDialog.Labels.SourceFile"))
            + ":";

    JPanel sourcePanel = createFileInfoPanel(sourceLabel, file);

    sectionPanel.add(sourcePanel, new CC().wrap());

    String targetLabel = (isMovingFolder ?
        Resources.getString("Navigator.ConflictsDialog.Labels.TargetFolder") :
        Resources.getString("Navigator.ConflictsDialog.Labels.TargetFile"))
            + ":";

    // FileUtils turns the content resource into a java.io.File so the same info panel can describe
    // it.
    JPanel targetPanel = createFileInfoPanel(targetLabel, FileUtils.fromContent(source));
    sectionPanel.add(targetPanel, new CC().wrap());

    JPanel panel2 = new JPanel();
    panel2.setAlignmentY(Component.TOP_ALIGNMENT);
    panel2.setLayout(new BoxLayout(panel2, BoxLayout.PAGE_AXIS));
    contentPanel.add(panel2);

    JPanel actionOptions = new JPanel();
    actionOptions.setLayout(new BoxLayout(actionOptions, BoxLayout.PAGE_AXIS));
    actionOptions.setBorder(
        BorderFactory.createTitledBorder(
            Resources.getString("Navigator.ConflictsDialog.Labels.Action") + ":"));

    addActionOption(actionOptions, ConflictPolicy.OVERWRITE);
    addActionOption(actionOptions, ConflictPolicy.OVERWRITE_IF_NEWER);
    addActionOption(actionOptions, ConflictPolicy.OVERWRITE_IF_DIFFERENT_SIZE);
    addActionOption(actionOptions, ConflictPolicy.RENAME);
    // SKIP starts selected and the ButtonGroup keeps at most one button selected, so confirming
    // without a change skips the conflict.
    addActionOption(actionOptions, ConflictPolicy.SKIP).setSelected(true);

    panel2.add(actionOptions);

    alwaysUseCheckBox = new JCheckBox(
        Resources.getString("Navigator.ConflictsDialog.Labels.AlwaysUseThisAction")
    );

    panel2.add(alwaysUseCheckBox);
  }

  /**
   * The label key is FileConflictResolver.Action plus the enum name, e.g.
   * FileConflictResolver.Action.RENAME, and the same name becomes the action command.
   */
  private JRadioButton addActionOption(JPanel panel, ConflictPolicy policy) {
    return addRadioButton(panel,
        Resources.getString("FileConflictResolver.Action." + policy.name()),
        policy.name());
  }

  /**
   * Builds a vertical panel with the headline above a MigLayout grid that wraps after two cells:
   * the absolute path spans the first row, followed by the system icon and the file's details.
   */
  private static JPanel createFileInfoPanel(String headlineText, File file) {

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    JLabel label = new JLabel(headlineText);
    label.setAlignmentY(Component.TOP_ALIGNMENT);
    panel.add(label);

    JPanel fileInfoPanel = new JPanel();
    fileInfoPanel.setLayout(new MigLayout(new LC().insets("10", "0", "10", "10")
        .wrapAfter(2)));
    fileInfoPanel.add(new JLabel(file.getAbsolutePath()), "span 2");

    JLabel cmpThumb = null;

    Icon ico = FileSystemView.getFileSystemView().getSystemIcon(file);

    JLabel lbl = new JLabel(ico);
    // For a non-directory the icon spans two rows, so the size (which wraps) and the timestamp
    // stack beside it; for a directory no size is shown and the timestamp sits beside the icon in
    // one row.
    boolean haveThumb = !file.isDirectory();

    fileInfoPanel.add(lbl				// Icon
        , haveThumb ? "span 1 2" : "");
    if (haveThumb) {
      fileInfoPanel.add(
          new JLabel(file.length() + " bytes"),
          "wrap"
      );
    }
    // Timestamp.toString prints the lastModified milliseconds as yyyy-mm-dd hh:mm:ss.f in the
    // local time zone.
    fileInfoPanel.add(new JLabel(new Timestamp(file.lastModified()).toString()));

    fileInfoPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    panel.add(fileInfoPanel);

    return panel;
  }

  /**
   * Registers the button with actionGroup, which enforces single selection, adds it to the panel
   * and returns it so the caller can preselect it.
   */
  public JRadioButton addRadioButton(JPanel panel, String label, String cmd) {
    JRadioButton option4 = new JRadioButton(label);
    option4.setActionCommand(cmd);
    actionGroup.add(option4);
    panel.add(option4);
    return option4;
  }

  /**
   * Walks the group's buttons in insertion order and returns a task for the selected one; the cast
   * holds because addRadioButton is the only place buttons join the group. Returns null if nothing
   * is selected.
   */
  protected FileCopyTask buildResult() {
    Enumeration<AbstractButton> it = actionGroup.getElements();
    while (it.hasMoreElements()) {
      JRadioButton current = (JRadioButton) it.nextElement();
      if (current.isSelected()) {
        ConflictPolicy action = ConflictPolicy.valueOf(current.getActionCommand());
        // Remembering the policy here is what lets ConflictDialogResolver answer later conflicts
        // without showing another dialog.
        if (alwaysUseCheckBox.isSelected()) {
          resolution.setValue(action);
        }
        return new FileCopyTask(file, source, action);
      }
    }
    return null;
  }

  public ConflictPolicy getAlwaysUseAction() {
    return resolution.get();
  }

  @Override
  protected Object getResult() {
    return buildResult();
  }
}
