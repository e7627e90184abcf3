/*
 * Builds the Edit menu. The first group holds text editing actions: undo, redo, cut, copy, paste
 * and select all, the last four tied to the browse selection. The second group holds offload,
 * paste-and-rename and paste-metadata actions, created through the application's injection
 * context. Every action is made once in the constructor, and buildMenu only wraps the existing
 * instances in menu items. Any menu built from this object therefore shares its actions and their
 * enabled state.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.BindingModule;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.SelectionModel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.OffloadAction;
import de.lanteno.mediatool.actions.PasteAndRenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuBuilder;
import de.lanteno.swing.StandardTextAction;
import de.lanteno.swing.SwingResources;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@SuppressWarnings({"rawtypes", "unchecked"})
public class EditMenu extends AbstractMenu {
    private final Action undoAction;
    private final Action redoAction;
    private final Action cutAction;
    private final Action copyAction;
    private final Action pasteAction;
    private final Action selectAllAction;

    private final OffloadAction offloadAction;
    private final PasteAndRenameAction pasteAndRenameAction;
    private final PasteMetadataAction pasteMetadataAction;

    public EditMenu(Application context, SelectionModel<BrowseItem> sselection) {
        undoAction = new StandardTextAction("undo-textfield");
        redoAction = new StandardTextAction("redo-textfield");
        // The boolean argument is true for cut and copy and false for paste and select all. The
        // three trailing strings are passed straight through to TextEditAction.
        cutAction = new TextEditAction(SwingResources.getString("Actions.Cut.Mnemonic"), sselection, true, "cut-to-clipboard", "cut", "Cut");
        copyAction = new TextEditAction(SwingResources.getString("Actions.Copy.Mnemonic"), sselection, true, "copy-to-clipboard", "copy", "Copy");
        pasteAction = new TextEditAction(SwingResources.getString("Actions.Paste.Mnemonic"), sselection, false, "paste-from-clipboard", "paste", "Paste");
        selectAllAction = new TextEditAction(SwingResources.getString("Actions.SelectAll.Mnemonic"), sselection, false, "select-all", "selectAll", "SelectAll");

        // A fresh scope binds NavigatorModel to a supplier that asks the application for its
        // instance, so OffloadAction receives that model when the scope creates it.
        offloadAction = context.newScope().with(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> context.getInstance(NavigatorModel.class))}).create(OffloadAction.class);
        // Uses the same NavigatorModel binding, but in its own scope, for PasteAndRenameAction.
        pasteAndRenameAction = context.newScope().with(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> context.getInstance(NavigatorModel.class))}).create(PasteAndRenameAction.class);

        // The label is the PasteMetadata text formatted through the Actions.Ellipsify pattern.
        // This menu and the selection are passed on as creation arguments.
        pasteMetadataAction = context.create(PasteMetadataAction.class, this, Resources.formatText("Actions.Ellipsify", Resources.getText("Actions.PasteMetadata")), sselection);
    }

    @Override
    public JMenu buildMenu() {
        JMenu menu = MenuBuilder.createMenu(Resources.getText("Menus.Edit"));
        menu.add(new ActionMenuItem("Undo", undoAction));
        menu.add(new ActionMenuItem("Redo", redoAction));
        // The separators split the menu into three groups: undo and redo, the clipboard actions,
        // then the media actions.
        menu.addSeparator();
        menu.add(new ActionMenuItem("Cut", cutAction));
        menu.add(new ActionMenuItem("Copy", copyAction));
        menu.add(new ActionMenuItem("Paste", pasteAction));
        menu.add(new ActionMenuItem("SelectAll", selectAllAction));
        menu.addSeparator();
        menu.add(new ActionItem("Offloading", offloadAction));
        menu.add(new ActionItem("PasteAndRename", pasteAndRenameAction));
        menu.add(new ActionItem("PasteMetadata", pasteMetadataAction));
        return menu;
    }

    // Wraps a ShowCharacterPaletteAction in an ActionItem. Its label is the special characters
    // text with "..." appended.
    private JMenuItem createSpecialCharactersItem() {
        final ActionItem actionItem = new ActionItem(new ShowCharacterPaletteAction(this, Resources.getText("Actions.SpecialCharacters") + "..."));
        return actionItem;
    }

}
