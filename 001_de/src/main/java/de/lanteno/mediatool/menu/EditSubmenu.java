/*
 * Builds the Edit menu from undo/redo, clipboard and select-all items bound to the shared view
 * selection, followed by offloading, paste-and-rename and paste-metadata actions. All actions are
 * created once in the constructor and reused by every JMenu that createMenu builds. As a result,
 * the enabled state of each action is shared by every menu made from this contributor. Offloading
 * and paste-and-rename are resolved from child containers so that they receive the application's
 * Navigator by injection.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.OffloadAction;
import de.lanteno.mediatool.actions.PasteAndRenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.UndoRedoAction;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class EditSubmenu extends MenuContributor {

	public EditSubmenu(final SwingApplication app, final SelectionModel<ViewItem> selection) {
		// Each clipboard item gets its mnemonic from SwingResources, the shared selection, a flag
		// (true for cut and copy, false for paste and select-all) and three name strings.
		this.cutAction = new ContextSensitiveMenuItem(SwingResources.getText("Actions.Cut.Mnemonic"), selection, true,
				"cut-to-clipboard", "cut", "Cut");
		this.copyAction = new ContextSensitiveMenuItem(SwingResources.getText("Actions.Copy.Mnemonic"), selection, true,
				"copy-to-clipboard", "copy", "Copy");
		this.pasteAction = new ContextSensitiveMenuItem(SwingResources.getText("Actions.Paste.Mnemonic"), selection, false,
				"paste-from-clipboard", "paste", "Paste");
		this.selectAllAction = new ContextSensitiveMenuItem(SwingResources.getText("Actions.SelectAll.Mnemonic"), selection,
				false, "select-all", "selectAll", "SelectAll");
		// The child container binds Navigator to a supplier that looks it up in the application
		// when resolved, so OffloadAction receives the application's own Navigator;
		// paste-and-rename below uses a separate child container built the same way.
		this.offloadingAction = app.getContainer().createChild(
		  b -> b.bind(Navigator.class, () -> app.getInstance(Navigator.class))).getInstance(OffloadAction.class);
		this.pasteAndRenameAction = app.getContainer().createChild(
		  b -> b.bind(Navigator.class, () -> app.getInstance(Navigator.class))).getInstance(PasteAndRenameAction.class);
		// The label is the localized PasteMetadata text passed through the Actions.Ellipsify
		// format; this submenu and the selection are handed to the action factory as extra
		// arguments.
		this.pasteMetadataAction = app.getActionInstance(PasteMetadataAction.class, this,
		  Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getText("Actions.PasteMetadata")}), selection);
	}

	/**
	 * Undo and redo are keyed by text-field action names rather than bound to the view selection.
	 */
	private final Action undoAction = new UndoRedoAction("undo-textfield");
	private final Action redoAction = new UndoRedoAction("redo-textfield");
	private final Action cutAction;
	private final Action copyAction;
	private final Action pasteAction;
	private final Action selectAllAction;
	private final OffloadAction offloadingAction;
  private final PasteAndRenameAction pasteAndRenameAction;
  private final PasteMetadataAction pasteMetadataAction;
  
	@Override
	public JMenu createMenu() {
		// A new JMenu is created on every call, but the items wrap the same Action objects held in
		// fields.
		final JMenu editMenu = MenuFactory.createMenu(Resources.getText("Menus.Edit"));
		editMenu.add(new ActionMenuItem("Undo", undoAction));
		editMenu.add(new ActionMenuItem("Redo", redoAction));
		editMenu.addSeparator();
		editMenu.add(new ActionMenuItem("Cut", cutAction));
		editMenu.add(new ActionMenuItem("Copy", copyAction));
		editMenu.add(new ActionMenuItem("Paste", pasteAction));
		editMenu.add(new ActionMenuItem("SelectAll", selectAllAction));
		editMenu.addSeparator();
		// LocalizedMenuItem takes a resource key plus the action, unlike the ActionMenuItem
		// entries above.
		editMenu.add(new LocalizedMenuItem("Offloading", this.offloadingAction));
		editMenu.add(new LocalizedMenuItem("PasteAndRename", this.pasteAndRenameAction));
    editMenu.add(new LocalizedMenuItem("PasteMetadata", this.pasteMetadataAction));
		return editMenu;
	}

	/**
	 * Wraps a character palette action whose label is the localized SpecialCharacters text with
	 * "..." appended.
	 */
	private JMenuItem createSpecialCharactersItem() {
		return new LocalizedMenuItem(new ShowCharacterPaletteAction(this, Resources.getText(
		  "Actions.SpecialCharacters") + "..."));
	}
}
