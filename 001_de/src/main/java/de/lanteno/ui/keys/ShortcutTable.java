package de.lanteno.ui.keys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named table of shortcuts by action name; an action may have several shortcuts.
 */
public class ShortcutTable {

    private final String name;
    private final Map<String, List<Shortcut>> bindings = new LinkedHashMap<>();

    public ShortcutTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a shortcut to the action's shortcuts. */
    public void bind(String action, Shortcut shortcut) {
        List<Shortcut> shortcuts = bindings.computeIfAbsent(action, k -> new ArrayList<>());
        if (!shortcuts.contains(shortcut)) {
            shortcuts.add(shortcut);
        }
    }

    /** @return the action's shortcuts in the order they were bound, empty if none */
    public List<Shortcut> getShortcuts(String action) {
        List<Shortcut> shortcuts = bindings.get(action);
        return shortcuts == null ? Collections.emptyList() : Collections.unmodifiableList(shortcuts);
    }

    /** @return the shortcuts of all actions of this table */
    public List<Shortcut> getAllShortcuts() {
        List<Shortcut> shortcuts = new ArrayList<>();
        bindings.values().forEach(shortcuts::addAll);
        return shortcuts;
    }
}
