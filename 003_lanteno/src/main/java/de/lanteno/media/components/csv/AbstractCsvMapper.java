/*
 * Base for mappers that fill one object of type T from a CSV record by running a list of column
 * mappings. Mappings are collected through addMapping, in call order, and subclasses read them
 * back through getMappings when they build an object in mapRecord.
 */
package de.lanteno.media.components.csv;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.apache.commons.csv.CSVRecord;

/**
 * Super class for CSV mapping implementations.
 * @param <T> the type of object this mapper creates from CSV records
 */
public abstract class AbstractCsvMapper<T> {
    /**
     * Kept in insertion order, and duplicates are allowed; a subclass applies these mappings in
     * this order.
     */
    private final ArrayList<ColumnMapping<T, ?>> mappings = Lists.newArrayList();

    @Nonnull
    ArrayList<ColumnMapping<T, ?>> getMappings() {
        return mappings;
    }

    public <V> AbstractCsvMapper<T> addMapping(@Nonnull ColumnMapping<T, V> mapping){
        this.mappings.add(mapping);
        return this;
    }
    public AbstractCsvMapper<T> addMapping(@Nonnull String columnHeader, @Nonnull BiConsumer<T, String> writer){
        // The reader passes null to the writer when the record has no value for this header,
        // rather than letting get throw.
        return this.addMapping(new ColumnMapping<>(record -> record.isSet(columnHeader)?record.get(columnHeader):null, writer));
    }

    abstract T mapRecord(CSVRecord record);
}
