/*
 * Pairs a function that reads one value from a CSV record with a setter that stores that value on
 * a target object. apply runs the two in that order and returns the same target, so several
 * columns can fill one object in turn.
 */
package de.lanteno.media.components.cache.csv;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;

@SuppressWarnings("WeakerAccess")
public class CsvColumn<T, V> {

    private final Function<CSVRecord, V> mapper;

    private final BiConsumer<T, V> consumer;

    public CsvColumn(@Nonnull Function<CSVRecord, V> mapper, @Nonnull BiConsumer<T, V> consumer) {
        this.mapper = mapper;
        this.consumer = consumer;
    }

    T apply(@Nonnull CSVRecord record, T target) {
        V value = mapper.apply(record);
        consumer.accept(target, value);
        return target;
    }
}
