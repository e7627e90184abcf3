package de.lanteno.media.components.csv;

import jakarta.annotation.Nonnull;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.csv.CSVRecord;

/**
 * Simple mapping between a column reader and a property writer
 * @param <T> the type this mapping can be applied to
 * @param <V> the type of value being processed. Must match reader/writer types
 */
public class ColumnMapping<T, V> {
    private final Function<CSVRecord, V> reader;
    private final BiConsumer<T, V> writer;

    public ColumnMapping(@Nonnull Function<CSVRecord, V> reader, @Nonnull BiConsumer<T, V> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * The writer runs even when the reader returns null, so writers must accept null values.
     */
    T apply(@Nonnull CSVRecord source, T target){
        V v = reader.apply(source);
        writer.accept(target, v);
        return target;
    }
}
