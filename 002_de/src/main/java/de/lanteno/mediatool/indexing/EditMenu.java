/*
 * Builds the Edit menu: undo and redo entries, then cut, copy, paste and select-all entries that
 * wrap the text editor kit's standard actions. Each clipboard and select-all entry is a
 * FilteredListenerComponent that also receives its keystroke text and the browser's item selection
 * source.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing.ActionMenu;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.UndoRedoAction;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class EditMenu extends MenuBuilder {

    /**
     * Source of the browser's current item selection, handed unchanged to each clipboard and
     * select-all entry.
     */
    private Selectable<ViewItem> selectionSource;
    
    public EditMenu(Selectable<ViewItem> selectionSource) {
        this.selectionSource = selectionSource;
    }
    
    @Override
    public JMenu buildMenu() {
        final ActionMenu editMenu = new ActionMenu(Resources.getString("Menus.Edit"));
        // The meta modifier in these keystroke strings is the Command key on macOS, so undo is
        // Command-Z and redo is Command-Shift-Z.
        editMenu.add(new UndoRedoAction("undo-textfield")).setAccelerator(KeyStroke.getKeyStroke("meta Z"));
        editMenu.add(new UndoRedoAction("redo-textfield")).setAccelerator(KeyStroke.getKeyStroke("meta shift Z"));
        editMenu.addSeparator();
        // The boolean argument is true for cut and copy and false for paste and select all. The
        // keystroke string passed in is the same one set as the accelerator, so changing a
        // shortcut means changing both.
        editMenu.add(new FilteredListenerComponent(SwingResources.getText("Actions.Cut"), DefaultEditorKit.cutAction, true, "meta X", selectionSource)).setAccelerator(KeyStroke.getKeyStroke("meta X"));
        editMenu.add(new FilteredListenerComponent(SwingResources.getText("Actions.Copy"), DefaultEditorKit.copyAction, true, "meta C", selectionSource)).setAccelerator(KeyStroke.getKeyStroke("meta C"));
        editMenu.add(new FilteredListenerComponent(SwingResources.getText("Actions.Paste"), DefaultEditorKit.pasteAction, false, "meta V", selectionSource)).setAccelerator(KeyStroke.getKeyStroke("meta V"));
        editMenu.addSeparator();
        editMenu.addSeparator();
        editMenu.add(new FilteredListenerComponent(SwingResources.getText("Actions.SelectAll"), DefaultEditorKit.selectAllAction, false, "meta A", selectionSource)).setAccelerator(KeyStroke.getKeyStroke("meta A"));
        return editMenu;
    }
    
    @SuppressWarnings("unused")
	private JMenuItem createSpecialCharactersItem() {
        return createKeyedItem(Resources.getString("Actions.SpecialCharacters") + "...", KeyEvent.VK_T, KeyEvent.ALT_MASK, new CharacterPaletteAction());
    }
}
