/*
 * register and both lookups synchronize on the registry, so a lookup never sees a table half put
 * in. registerAll takes the lock once per table, so a lookup may run between two of its tables.
 * Each lookup merges the tables anew.
 */
package de.lanteno.ui.keys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyboard shortcuts gathered from registered tables. A table registered again under the same
 * name replaces the earlier one; an action's shortcuts are those of all tables in registration
 * order.
 */
public class ShortcutRegistry extends KeyboardShortcuts {

    private final Map<String, ShortcutTable> tables = new LinkedHashMap<>();

    public synchronized void register(ShortcutTable table) {
        tables.put(table.getName(), table);
    }

    public void registerAll(Collection<? extends ShortcutTable> tables) {
        for (ShortcutTable table : tables) {
            register(table);
        }
    }

    @Override
    public synchronized Shortcut[] shortcuts(String action) {
        List<Shortcut> result = new ArrayList<>();
        for (ShortcutTable table : tables.values()) {
            for (Shortcut shortcut : table.getShortcuts(action)) {
                // Duplicates are found by equals and the first position is kept. contains is a
                // linear scan, so merging n shortcuts takes on the order of n squared comparisons.
                if (!result.contains(shortcut)) {
                    result.add(shortcut);
                }
            }
        }
        // Returns a new array on each call, empty when no table binds the action.
        return result.toArray(new Shortcut[0]);
    }

    @Override
    public synchronized List<Shortcut> allShortcuts() {
        List<Shortcut> result = new ArrayList<>();
        for (ShortcutTable table : tables.values()) {
            for (Shortcut shortcut : table.getAllShortcuts()) {
                if (!result.contains(shortcut)) {
                    result.add(shortcut);
                }
            }
        }
        return result;
    }
}
