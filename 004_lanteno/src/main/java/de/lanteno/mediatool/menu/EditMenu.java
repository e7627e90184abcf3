/*
 * Creates the Edit menu's actions once, in the constructor, and lays them out as menu items each
 * time createMenu is called. Undo and redo act on text fields. The clipboard actions work on the
 * given media-item source. The offload, paste-and-rename and paste-metadata actions are obtained
 * from the action registry.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.core.ActionDataSource;
import de.lanteno.app.core.ActionRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.OffloadAction;
import de.lanteno.mediatool.actions.PasteAndRenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.TextFieldAction;
import de.lanteno.swing.TextMenuItem;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu supplying editing actions.
 * 
 */
public class EditMenu extends AbstractMenu {

	/**
	 * Undo and redo are text-field actions identified only by key and do not use the media source.
	 */
	private final Action undoAction = new TextFieldAction(
			"undo-textfield");
	private final Action redoAction = new TextFieldAction(
			"redo-textfield");

	private final Action cutAction;

	private final Action copyAction;

	private final Action pasteAction;

    private final Action selectAllAction;

	private final OffloadAction offloadAction;

    private final PasteAndRenameAction pasteAndRenameAction;

	private final PasteMetadataAction pasteMetadataAction;

	public EditMenu(ActionRegistry injector,
			final ActionDataSource<MediaItem> source) {
		// Each clipboard action takes a mnemonic, the media source, a flag and three identifying
		// strings. The flag is true for cut and copy and false for paste and select-all.
		cutAction = new ClipboardAction(
				SwingResources
						.getString("Actions.Cut.Mnemonic"),
				source, true, "cut-to-clipboard", "cut", "Cut");
		copyAction = new ClipboardAction(
				SwingResources
						.getString("Actions.Copy.Mnemonic"),
				source, true, "copy-to-clipboard", "copy", "Copy");
		pasteAction = new ClipboardAction(
				SwingResources
						.getString("Actions.Paste.Mnemonic"),
				source, false, "paste-from-clipboard", "paste", "Paste");
        selectAllAction = new ClipboardAction(
            SwingResources
                .getString("Actions.SelectAll.Mnemonic"),
            source, false, "select-all", "selectAll", "SelectAll");

        // The navigator view part is bound as a supplier that fetches it from the registry on
        // request, not as a fixed instance. The same binding is repeated for paste-and-rename
        // below.
        offloadAction = injector.builder().with(n -> n.bind(NavigatorViewPart.class,
            () -> injector.getInstance(NavigatorViewPart.class))).create(OffloadAction.class);

        pasteAndRenameAction = injector.builder().with(n -> n.bind(NavigatorViewPart.class,
            () -> injector.getInstance(NavigatorViewPart.class))).create(PasteAndRenameAction.class);

		// Paste Metadata is created with this menu, an ellipsized label and the media source as
		// its arguments.
		pasteMetadataAction = injector.create(PasteMetadataAction.class, this, Resources.formatText("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")),
				source);
	}

	@Override
	public JMenu createMenu() {
		// Separators divide the menu into text editing, clipboard and media-item groups. Every
		// call builds new items around the same action objects created in the constructor, so
		// enabled state is shared by every menu built.
		final JMenu menu = MenuFactory.newMenu(Resources.getString("Menus.Edit"));

		menu.add(new TextMenuItem("Undo", undoAction));
		menu.add(new TextMenuItem("Redo", redoAction));

		menu.addSeparator();
		menu.add(new TextMenuItem("Cut", cutAction));
		menu.add(new TextMenuItem("Copy", copyAction));
		menu.add(new TextMenuItem("Paste", pasteAction));
        menu.add(new TextMenuItem("SelectAll", selectAllAction));

		menu.addSeparator();
		menu.add(new ActionMenuItem("Offloading", offloadAction));
        menu.add(new ActionMenuItem("PasteAndRename", pasteAndRenameAction));
		menu.add(new ActionMenuItem("PasteMetadata", pasteMetadataAction));

		return menu;
	}

	private JMenuItem createSpecialCharactersItem() {
		final JMenuItem item = new ActionMenuItem(new SpecialCharactersAction(this, Resources.getString("Actions.SpecialCharacters")
                + "..."));
		return item;
	}

}
