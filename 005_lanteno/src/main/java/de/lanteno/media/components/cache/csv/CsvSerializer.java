/*
 * Converts parsed CSV records into DescriptiveMetaData objects by streaming them through a
 * CsvRecordMapper in list order.
 */
package de.lanteno.media.components.cache.csv;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;

@SuppressWarnings("WeakerAccess")
public class CsvSerializer {

    public void write(@Nonnull Iterable<Entry> items) {
        throw new UnsupportedOperationException("CSV serialization not yet implemented");
    }

    /**
     * Yields one DescriptiveMetaData per record in the same order, as an unmodifiable list. Empty input
     * gives an empty list.
     */
    public List<DescriptiveMetaData> parse(@Nonnull List<CSVRecord> records, @Nonnull CsvRecordMapper mapper) {
        // Both checks run before any record is read, so a null mapper fails even for an empty
        // list.
        Preconditions.checkNotNull(records, "CSV records cannot be null");
        Preconditions.checkNotNull(mapper, "Mapper cannot be null");
        return List.copyOf(mapRecords(records, mapper));
    }

    /**
     * map always returns a new object, so the stream holds no nulls; toUnmodifiableList would
     * throw NullPointerException on one.
     */
    private List<DescriptiveMetaData> mapRecords(List<CSVRecord> records, CsvRecordMapper mapper) {
        return records.stream()
                .map(mapper::map)
                .collect(Collectors.toUnmodifiableList());
    }

}
