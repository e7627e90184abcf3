/*
 * Menu built from an Action that passes its optional name to LocalizedMenuItem.applyLocalizedText.
 * It does so at construction and again whenever addNotify runs.
 */
package de.lanteno.swing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JMenu;

public class NamedMenu extends JMenu {

    @Nullable
    private final String name;

    public NamedMenu(@Nullable String name, @Nonnull Action a) {
        super(a);

        this.name = name;
        applyName();
    }

    public NamedMenu(Action a) {
        this(null, a);
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Runs after super.addNotify, so the name is applied each time the menu becomes
        // displayable.
        applyName();
    }

    private void applyName() {
        LocalizedMenuItem.applyLocalizedText(this, name);
    }

}
