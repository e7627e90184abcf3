package de.lanteno.ui.actions;

import de.lanteno.mediatool.Resources;

/**
 * Display labels of the program's actions, looked up by action name (the names the shortcut
 * tables bind, such as "WorkspaceAdd").
 */
public final class ActionTexts {

    private ActionTexts() {
    }

    /**
     * @return the label read from the texts under "Actions." plus the action name; a missing text
     *         resolves to its key, as every text does
     */
    public static String get(String action) {
        return Resources.getText("Actions." + action);
    }
}
