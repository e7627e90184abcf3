/*
 * An ordered list of form cells, with an optional name, an optional label and optional MigLayout
 * constraints. Cells passed to a constructor are copied into the group's own list, and later
 * additions append after them.
 */
package de.lanteno.swing.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.miginfocom.layout.CC;

class Group {
    private final String name;
    private final String label;
    private final CC constraints;
    /**
     * Owned by the group; the constructors copy the given cells into it rather than keeping the
     * caller's list.
     */
    private final List<Cell<?>> cells = new ArrayList<>();

    /**
     * Constructors without a name delegate with a null name; the varargs forms wrap the array with
     * Arrays.asList before the copy.
     */
    private Group(@Nullable String label, @Nullable CC constraints, Cell<?>... cells) {
        this(label, constraints, Arrays.asList(cells));
    }

    private Group(@Nullable String label, @Nullable CC constraints, List<Cell<?>> cells) {
        this(null, label, constraints, cells);
    }

    private Group(@Nullable String name, @Nullable String label, @Nullable CC constraints, Cell<?>... cells) {
        this(name, label, constraints, Arrays.asList(cells));
    }

    private Group(@Nullable String name, @Nullable String label, @Nullable CC constraints, List<Cell<?>> cells) {
        this.name = name;
        this.label = label;
        this.constraints = constraints;
        this.cells.addAll(cells);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public CC getConstraints() {
        return constraints;
    }

    /**
     * Returns the live list, so changes made by callers show up in the group.
     */
    @Nonnull
    public List<Cell<?>> getCells() {
        return cells;
    }

    public void addCell(@Nonnull Cell<?> cell) {
        this.cells.add(cell);
    }

    /**
     * Goes through addAllCells, so both add in argument order after existing cells.
     */
    public void addCells(@Nonnull Cell<?>... cells) {
        addAllCells(Arrays.asList(cells));
    }

    public void addAllCells(@Nonnull List<Cell<?>> cells) {
        this.cells.addAll(cells);
    }

}
