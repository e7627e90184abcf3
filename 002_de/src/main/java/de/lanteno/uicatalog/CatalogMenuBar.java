/*
 * Menu bar with two menus. The Edit menu holds undo, redo and clipboard actions bound to Meta
 * shortcuts. The Develop menu holds items whose actions call back into the two Runnables supplied
 * by the caller.
 */
package de.lanteno.uicatalog;

import de.lanteno.swing.ActionMenu;
import de.lanteno.swing.FocusedComponentAction;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.UndoRedoAction;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class CatalogMenuBar extends JMenuBar {

    /**
     * RebuildUiAction and RebuildTabAction read these fields each time they fire.
     */
    final Runnable rebuildUi;

    final Runnable rebuildTab;

    JMenuItem migLayoutDebugItem;

    public CatalogMenuBar(Runnable rebuildUi, Runnable rebuildTab) {
        this.rebuildUi = rebuildUi;
        this.rebuildTab = rebuildTab;

        add(createEditMenu());
        add(createDevelopMenu());
    }

    private JMenu createEditMenu() {
        JMenu editMenu = new ActionMenu("Edit");
        // Each Edit entry is added as an Action, and the returned JMenuItem receives the
        // accelerator; meta is the Command key on macOS.
        editMenu.add(new UndoRedoAction("undo-textfield")).setAccelerator(KeyStroke.getKeyStroke("meta Z"));
        editMenu.add(new UndoRedoAction("redo-textfield")).setAccelerator(KeyStroke.getKeyStroke("meta shift Z"));
        editMenu.addSeparator();

        editMenu.add(new FocusedComponentAction(SwingResources.getText("Actions.Cut"), "cut-to-clipboard", true)).setAccelerator(KeyStroke.getKeyStroke("meta X"));
        editMenu.add(new FocusedComponentAction(SwingResources.getText("Actions.Copy"), "copy-to-clipboard", true)).setAccelerator(KeyStroke.getKeyStroke("meta C"));
        editMenu.add(new FocusedComponentAction(SwingResources.getText("Actions.Paste"), "paste-from-clipboard", false)).setAccelerator(KeyStroke.getKeyStroke("meta V"));
        editMenu.addSeparator();
        editMenu.add(new FocusedComponentAction(SwingResources.getText("Actions.SelectAll"), "select-all", false)).setAccelerator(KeyStroke.getKeyStroke("meta A"));

        return editMenu;
    }

    private JMenu createDevelopMenu() {
        JMenu developMenu = new JMenu("Develop");
        JMenuItem rebuildUiItem = new JMenuItem("Rebuild UI");
        rebuildUiItem.addActionListener(rebuildUiAction);
        rebuildUiItem.setAccelerator(KeyStroke.getKeyStroke("meta R"));
        developMenu.add(rebuildUiItem);

        JMenuItem rebuildTabItem = new JMenuItem("Rebuild Current Tab");
        rebuildTabItem.addActionListener(rebuildTabAction);
        rebuildTabItem.setAccelerator(KeyStroke.getKeyStroke("meta T"));
        developMenu.add(rebuildTabItem);

        // Unlike the other items, this one is kept in a field, so it stays reachable from the menu
        // bar after construction.
        migLayoutDebugItem = new JMenuItem("Enable MigLayout debug");
        migLayoutDebugItem.addActionListener(migDebugAction);
        migLayoutDebugItem.setAccelerator(KeyStroke.getKeyStroke("meta D"));
        developMenu.add(migLayoutDebugItem);

        return developMenu;
    }

    /**
     * Instance field initializers run before the constructor body wherever they appear in the
     * class, so these actions already exist when createDevelopMenu attaches them. Each action
     * receives this menu bar and reaches its Runnable through it.
     */
    protected Action rebuildUiAction = new RebuildUiAction(this);
    protected Action rebuildTabAction = new RebuildTabAction(this);
    protected Action migDebugAction = new DebugToggleAction(this);
}
