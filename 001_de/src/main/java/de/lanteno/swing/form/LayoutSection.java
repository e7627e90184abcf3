/*
 * An optionally named section that keeps its LayoutGroup rows in the order they were added.
 */
package de.lanteno.swing.form;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LayoutSection {
    private final String name;
    final List<LayoutGroup> rows = new ArrayList<>();

    LayoutSection() {
        this(null);
    }

    LayoutSection(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nonnull
    public List<LayoutGroup> getRows() {
        return rows;
    }

    public void addRow(@Nonnull LayoutGroup row) {
        rows.add(row);
    }

    /**
     * True only when the section has neither a name nor any row. A named section with no rows is
     * not blank.
     */
    public boolean isBlank() {
        return name == null && rows.isEmpty();
    }
}
