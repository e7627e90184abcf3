/*
 * Builds the Convert menu empty and attaches a ConvertMenuListener that refills it each time it
 * opens, so its entries follow the current selection. The selection source, preset manager and
 * application context sit in package fields for that listener to read.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;

import javax.swing.JMenu;

/**
 * Used to create the "Convert" menu.
 */
public class ConvertMenuBuilder extends MenuBuilder {
    final Selectable<ViewItem> selectionSource;
    final PresetManager player;
    final SwingApplication context;

    public ConvertMenuBuilder(
        SelectionHolder selectionHolder,
        SwingApplication context,
        PresetManager player) {
        this.selectionSource = selectionHolder;
        this.context = context;
        this.player = player;
    }

    @Override
    public JMenu buildMenu() {
        JMenu menu = createMenu(Resources.getString("Menus.Convert"));
        menu.addMenuListener(new ConvertMenuListener(this, menu));
        return menu;
    }
}
