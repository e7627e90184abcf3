/*
 * Base for mappers that turn one CSV record into one object of type T by applying an ordered list
 * of columns in mapRecord. Columns are added through chained addColumn calls and kept in insertion
 * order, duplicates included.
 */
package de.lanteno.media.components.cache.csv;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;

@SuppressWarnings("WeakerAccess")
public abstract class CsvMapper<T> {

    private final ArrayList<CsvColumn<T, ?>> columns = Lists.newArrayList();

    @Nonnull
    ArrayList<CsvColumn<T, ?>> getColumns() {
        return columns;
    }

    public <V> CsvMapper<T> addColumn(@Nonnull CsvColumn<T, V> column) {
        columns.add(column);
        return this;
    }

    @SuppressWarnings("unchecked")
    public CsvMapper<T> addColumn(@Nonnull String header, @Nonnull BiConsumer<T, String> consumer) {
        // Passes null to the setter when the header is missing from the record's header map or the
        // record is too short to hold it, instead of calling get.
        return addColumn(new CsvColumn<>(
                r -> r.isSet(header) ? r.get(header) : null,
                consumer));
    }

    abstract T mapRecord(CSVRecord record);

}
