/*
 * Turns a list of CSV records into descriptive metadata objects by running each record through a
 * CsvRecordMapper. Only the reading direction works: write always throws.
 */
package de.lanteno.media.components.csv;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVRecord;

public class CsvConverter {

    public void write(@Nonnull Iterable<Entry> content) {
        throw new UnsupportedOperationException("CSV serialization not yet implemented");
    }

    public List<DescriptiveMetaData> convert(@Nonnull List<CSVRecord> records, @Nonnull CsvRecordMapper mapper) {

        // Both checks throw NullPointerException with the given message when an argument is null.
        Preconditions.checkNotNull(records, "CSV records cannot be null");
        Preconditions.checkNotNull(mapper, "Mapper cannot be null");

        // Results keep the record order, one object per record; an exception from any mapping
        // aborts the whole conversion.
        return List.copyOf(mapRecords(records, mapper));
    }

    private List<DescriptiveMetaData> mapRecords(List<CSVRecord> records, CsvRecordMapper mapper) {
        return records.stream()
                .<DescriptiveMetaData>map(mapper::buildRecord)
                .collect(Collectors.toUnmodifiableList());
    }
}
