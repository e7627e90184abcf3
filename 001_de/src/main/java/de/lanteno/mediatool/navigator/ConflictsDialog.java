/*
 * Modal dialog that shows an existing file beside a conflicting source node and lets the user pick
 * a CopyMode for the copy. buildContent lays out two path panels and a radio group with one button
 * per mode, and each button's action command is the mode's enum name. buildResult maps the
 * selected button back to a mode and wraps it in a CopyPlan. When the "always use" box is ticked,
 * the mode is also kept in a holder that getResolution exposes, so a caller can apply it to later
 * conflicts without asking again.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.Holder;
import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.CopyMode;
import de.lanteno.media.components.index.CopyPlan;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileSystemView;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for resolving a conflict with an existing file or folder
 * when copying.
 * 
 *
 */
class ConflictsDialog extends ButtonDialog {

	private final FsNode sourceFile;
    private final File targetFile;
    /**
     * Stays empty unless the user ticks the always-use box; buildResult fills it, and only then
     * does getResolution return a mode instead of null.
     */
    private final Holder<CopyMode> resolution = new Holder<CopyMode>();

    /**
     * Every resolution button joins this group, so at most one is selected and buildResult can
     * scan the group for the chosen mode.
     */
    private ButtonGroup actionGroup = new ButtonGroup();
    /**
     * Created in buildContent, so buildResult must not run before the content has been built.
     */
    private JCheckBox alwaysUseCheckBox;

    /**
     * New modal dialog for resolving a duplicate file conflict.
     * 
     * @param parent		window to center this dialog on
     * @param title			title of the dialog
     * @param cancelButton	ignored, the dialog always uses cancel and OK buttons
     * @param okButton		ignored, the dialog always uses cancel and OK buttons
     * @param targetFile	file shown first
     * @param sourceFile	node shown second
     */
	public ConflictsDialog(Window parent, String title, 
            ButtonType cancelButton, ButtonType okButton
            , File targetFile, FsNode sourceFile) {
    	
		// The button arguments are not used; the dialog always passes cancel then OK.
		super(parent, title, ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON);
        this.targetFile = targetFile;
        this.sourceFile = sourceFile;
    }

	@Override
    protected void buildContent(Container container) {
        
		// Each flag picks the label text for the file shown with it: the flag read from targetFile
		// labels the first path panel, and the flag read from sourceFile chooses the headline and
		// the second panel's label.
		boolean sourceIsFolder = targetFile.isDirectory();
		boolean targetIsFolder = sourceFile.isDirectory();
		
    	
		JPanel pathPanel = new JPanel();
    	// The line axis places the path column to the left of the choice column; the top alignment
    	// set on both keeps them flush at the top when their heights differ.
    	container.setLayout(new BoxLayout(container, BoxLayout.LINE_AXIS));
    	pathPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    	container.add(pathPanel);
    	pathPanel.setLayout(new MigLayout(new LC().fillX(), new AC()));
    	
    	pathPanel.add(new JLabel(targetIsFolder ? Resources.getText("Navigator.ConflictsDialog.Texts.TargetFolderExists") : Resources.getText("Navigator.ConflictsDialog.Texts.TargetFileExists")), new CC().wrap());
    	pathPanel.add(createPathPanel((sourceIsFolder ? Resources.getText("Navigator.ConflictsDialog.Labels.SourceFolder") : Resources.getText("Navigator.ConflictsDialog.Labels.SourceFile")) + ":", targetFile), new CC().wrap());
    	pathPanel.add(createPathPanel((targetIsFolder ? Resources.getText("Navigator.ConflictsDialog.Labels.TargetFolder") : Resources.getText("Navigator.ConflictsDialog.Labels.TargetFile")) + ":", FileUtils.fromResource(sourceFile)), new CC().wrap());
    	
    	JPanel choicePanel = new JPanel();
    	choicePanel.setAlignmentY(Component.TOP_ALIGNMENT);
    	choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.PAGE_AXIS));
    	container.add(choicePanel);
    	
        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.PAGE_AXIS));
        actionPanel.setBorder(BorderFactory.createTitledBorder(Resources.getText("Navigator.ConflictsDialog.Labels.Action") + ":"));
        
        addResolutionButton(actionPanel, CopyMode.OVERWRITE);
        addResolutionButton(actionPanel, CopyMode.OVERWRITE_IF_NEWER);
        addResolutionButton(actionPanel, CopyMode.OVERWRITE_IF_DIFFERENT_SIZE);
        addResolutionButton(actionPanel, CopyMode.RENAME);
        // Skip is preselected, so a selection exists from the start and pressing OK without
        // touching the group yields a skip plan.
        addResolutionButton(actionPanel, CopyMode.SKIP).setSelected(true);

        choicePanel.add(actionPanel);
        alwaysUseCheckBox = new JCheckBox(Resources.getText("Navigator.ConflictsDialog.Labels.AlwaysUseThisAction"));
        choicePanel.add(alwaysUseCheckBox);
    }

    /**
     * The label key is built from the enum name, for example "FileConflictResolver.Action.RENAME"
     * for RENAME; the same name becomes the action command that buildResult parses back.
     */
    private JRadioButton addResolutionButton(JPanel panel, CopyMode mode) {
        return addRadioButton(panel,
                Resources.getText("FileConflictResolver.Action." + mode.name()), mode.name());
    }

    private static JPanel createPathPanel(String title, File file) {
        JPanel container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        container.add(titleLabel);
        
        JPanel fileInfoPanel = new JPanel();
        // Two columns: the path spans both in the first row, then the icon and details fill the
        // cells after it.
        fileInfoPanel.setLayout(new MigLayout(new LC().insets("10", "0", "10", "10").wrapAfter(2)));
        
        fileInfoPanel.add(new JLabel(file.getAbsolutePath()), "span 2");
        
        JComponent fileIcon = null;
        
        Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        fileIcon = new JLabel(icon);
        
        // For a file, the icon spans two rows so that size and modification time stack beside it;
        // a folder gets no size, and its time sits next to the icon in the same row.
        boolean addLengthFirst = !file.isDirectory();
        fileInfoPanel.add(fileIcon, addLengthFirst ? "span 1 2" : "");
        
        if (addLengthFirst) {
        	fileInfoPanel.add(new JLabel(file.length() + " bytes"), "wrap");
        }
        // File.lastModified gives 0 for a missing file, so the label then shows the epoch in the
        // local time zone.
        fileInfoPanel.add(new JLabel(new Timestamp(file.lastModified()).toString()));
        fileInfoPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        container.add(fileInfoPanel);

        return container;
    }
    
    /**
     * The button also goes into the shared group, so it takes part in the single choice.
     */
    public JRadioButton addRadioButton(JPanel pane, String label, String actionCommand) {
        JRadioButton rb = new JRadioButton(label);
        rb.setActionCommand(actionCommand);
        actionGroup.add(rb);
        pane.add(rb);
        return rb;
    }
    
    protected CopyPlan buildResult() {
        // The group holds only buttons added through addRadioButton, so the cast to JRadioButton
        // holds.
        for (Enumeration<AbstractButton> i = actionGroup.getElements(); i.hasMoreElements();) {
            JRadioButton rb = (JRadioButton)i.nextElement();
            if (rb.isSelected()) {
                // valueOf reverses the name() that addResolutionButton set as the action command.
                CopyMode mode = CopyMode.valueOf(rb.getActionCommand());
                if (alwaysUseCheckBox.isSelected()) {
                    resolution.setValue(mode);
                }
                return new CopyPlan(targetFile, sourceFile, mode);
            }
        }
        // Reached only when no button in the group is selected.
        return null;
    }

    public CopyMode getResolution() {
        return resolution.get();
    }
    
    /**
     * Supplies the built CopyPlan, or null, as the dialog's result value.
     */
    @Override
    protected Object resultValue() {
        return buildResult();
    }

}
