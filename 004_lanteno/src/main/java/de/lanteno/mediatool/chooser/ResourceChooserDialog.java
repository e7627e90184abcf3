/*
 * Dialog for browsing a FolderBrowserModel and picking a file or folder. The constructor adds a
 * new-folder button. layoutContent builds a folder combo box, a go-up button and an entry list,
 * all bound to the model's folder property and entries, so navigating in one place updates the
 * others. ListClickListener reads the list and the model to enable OK or open a folder, and the
 * model's load status drives a glass pane. The result is the selected entry, or the current folder
 * when nothing is selected.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.mediatool.GlassPane;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.FontIcon;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ObservableListModel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonPosition;
import javax.swing.JOptionPane;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChooserDialog extends ButtonDialog {

	private final Logger log = LoggerFactory.getLogger(ResourceChooserDialog.class);

	final FolderBrowserModel model;

	/**
	 * Package-visible so that ListClickListener can read the selection; it stays null until
	 * layoutContent has run.
	 */
	JXList list;

	private JComponent loadingPane;

	@Inject
	public ResourceChooserDialog(Window owner, FolderBrowserModel folderBrowserModel) {
		// Folder mode is read only once, here, to choose the title.
		super(owner,
				folderBrowserModel.isFolderMode() ? Resources.getString("ResourceChooserDialog.Titles.Folder")
						: Resources.getString("ResourceChooserDialog.Titles.File"));
		model = folderBrowserModel;
		setName("fileChooser");

		setOkButtonText(Resources.getString("ResourceChooserDialog.Buttons.Open"));

		JButton newFolderBtn = new JButton(Resources.getString("ResourceChooserDialog.Buttons.NewFolder"));
		newFolderBtn.setName("newFolder");
		newFolderBtn.addActionListener((e) -> {
			// The new dialog shares this model, so the folder it creates and the reload that
			// follows appear in this dialog's list.
			NewFolderDialog dialog = new NewFolderDialog(owner, folderBrowserModel);
			dialog.showDialog();
		});
		addButton(newFolderBtn, ButtonPosition.LEFT);

		// Recomputed whenever folderProperty changes; the button is disabled when there is no
		// current folder or it is not selectable.
		BooleanBinding newFolderEnabled = Bindings.createBooleanBinding(
				() -> model.getCurrentFolder() != null && model.getCurrentFolder().isSelectable(),
						model.folderProperty());
		Bindings2.bindEnabled(newFolderBtn, newFolderEnabled);

		loadingPane = new GlassPane();
	}

	@Override
	protected void layoutContent(Container p) {

		BooleanBinding newFolderEnabled = Bindings.createBooleanBinding(
				() -> model.getCurrentFolder() != null && model.getCurrentFolder().isSelectable(),
						model.folderProperty());
		// OK follows the same condition as the new-folder button, and ListClickListener and the
		// go-up button also set it directly after a click.
		Bindings2.bindEnabled(okButton, newFolderEnabled);

		p.setLayout(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columns(8)));

		JLabel lbl = UI.createLabel(Resources.getString("ResourceChooserDialog.Labels.LookIn"));
		p.add(lbl, UI.labelConstraints());

		JComboBox<FsNode> cb = new JComboBox<>(new SelectableListModel());
		Bindings2.bindItems(cb, model.getFolders());
		Bindings2.bindSelection(cb, model.folderProperty());
		// Shows the root as its path string and every other folder by name; a null item gives
		// null.
		ComboBoxSupport.setLabelProvider(cb, (FsNode folder) -> {
			if (folder != null) {
				if (!FsPath.ROOT.equals(folder.getPath())) {
					return folder.getName();
				} else {
					return FsPath.ROOT.toString();
				}
			} else {
				return null;
			}
		});
		p.add(cb, "span 4, growx");

		JButton gotoParentBtn = new JButton(
				SwingResources.getIcon(FontIcon.ANGLE_UP.getGlyph(), IconStyle.REGULAR, ThemeConstants.BUTTON_ICON));
		gotoParentBtn.addActionListener((a) -> {
			model.goUp();
			// OK is set from the folder reached, so it reflects the new location right after the
			// move.
			setOkEnabled(model.getCurrentFolder().isSelectable());
		});
		p.add(gotoParentBtn, "wrap");

		list = new JXList(new ObservableListModel());
		list.addMouseListener(new ListClickListener(this));
		list.setHighlighters(
				new Highlighter[] {
						HighlighterFactory.createSimpleStriping(
								ThemeConstants.STRIPE) });

		list.setCellRenderer(new ResourceCellRenderer());

		Bindings2.bindListItems(list, model.getSortedEntries());

		JScrollPane scrollList = new JScrollPane(list);
		// The scaled minimum height keeps the list at 300 px or more on high-DPI screens.
		p.add(scrollList, "span, grow, pushy, hmin " + DpiScaler.scale(300));

		setGlassPane(loadingPane);
		// show the glass pane while the model lists a folder
		model.statusProperty().addListener((o, oldV, newV) -> {

			switch (newV) {
			case LOADING:
				loadingPane.setVisible(true);
				break;
			case READY:
				loadingPane.setVisible(false);
				break;
			case ERROR:
				// ERROR leaves the glass pane as it was and shows a warning (message type 2 is
				// JOptionPane.WARNING_MESSAGE).
				JOptionPane.showMessageDialog(this,
						Resources.getString("ResourceChooserDialog.MessageDialogs.ListingFailed.Message"),
						Resources.getString("ResourceChooserDialog.MessageDialogs.ListingFailed.Title"),
						2);
				break;
			}
		});

	}

	protected FsNode getSelectedResource() {
		FsNode entry = (FsNode) list.getSelectedValue();
		if (entry != null) {
			return entry;
		} else {
			// With no selection, pressing OK picks the folder being viewed.
			return model.getCurrentFolder();
		}
	}

	@Override
	protected Object getResult() {
		return getSelectedResource();
	}

}
