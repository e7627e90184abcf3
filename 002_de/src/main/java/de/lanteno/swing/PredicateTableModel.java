/*
 * A table model whose cell values come from a BiFunction applied to the row's item and the column
 * index, with a Predicate deciding editability. Row storage, column names and column classes are
 * handled by ArrayTableModel. The constructors come in pairs, with and without the predicate, and
 * with or without initial items and column classes.
 */
package de.lanteno.swing;

import java.util.function.BiFunction;
import java.util.function.Predicate;

public class PredicateTableModel<T> extends ArrayTableModel<T> implements TableItemModel<T>
{
    private final BiFunction<T, Integer, Object> valueFunction;

    /**
     * Constructors without a predicate pass one that rejects everything, so the table stays
     * read-only unless one is supplied.
     */
    private final Predicate<T> editablePredicate;

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, String... columnNames)
    {
        // Delegates to the predicate-taking constructor with the always-false predicate; the other
        // predicate-less constructors do the same.
        this(valueFunction, item -> false, columnNames);
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Predicate<T> editablePredicate, String... columnNames)
    {
        super(columnNames);
        this.valueFunction = valueFunction;
        this.editablePredicate = editablePredicate;
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Iterable<T> items, String... columnNames)
    {
        this(valueFunction, item -> false, items, columnNames);
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Predicate<T> editablePredicate, Iterable<T> items, String... columnNames)
    {
        super(items, columnNames);
        this.valueFunction = valueFunction;
        this.editablePredicate = editablePredicate;
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, String[] columnNames, Class<?>[] columnClasses)
    {
        this(valueFunction, item -> false, columnNames, columnClasses);
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Predicate<T> editablePredicate, String[] columnNames, Class<?>[] columnClasses)
    {
        super(columnNames, columnClasses);
        this.valueFunction = valueFunction;
        this.editablePredicate = editablePredicate;
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Iterable<T> items, String[] columnNames, Class<?>[] columnClasses)
    {
        this(valueFunction, item -> false, items, columnNames, columnClasses);
    }

    public PredicateTableModel(BiFunction<T, Integer, Object> valueFunction, Predicate<T> editablePredicate, Iterable<T> items, String[] columnNames, Class<?>[] columnClasses)
    {
        super(items, columnNames, columnClasses);
        this.valueFunction = valueFunction;
        this.editablePredicate = editablePredicate;
    }

    @Override
    protected Object cellValue(T item, int row, int col)
    {
        // The row index is not passed on, so a cell's value depends only on the item and the
        // column; for example, apply(item, 2) supplies column 2 of that item's row.
        return valueFunction.apply(item, col);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // The predicate receives the value getValueAt returns for this cell, cast unchecked to T,
        // not the row item fetched by row index.
        return editablePredicate.test((T) getValueAt(row, col));
    }
}
