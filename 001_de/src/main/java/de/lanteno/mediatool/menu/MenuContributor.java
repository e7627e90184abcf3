/*
 * Base type for classes that each build one top-level menu through createMenu.
 */
package de.lanteno.mediatool.menu;

import javax.swing.JMenu;

public abstract class MenuContributor {
    protected abstract JMenu createMenu();
}
