package de.lanteno.media.components.cache.csv;

import de.lanteno.media.components.cache.ClipMetadata;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;

/**
 * Maps each record onto a fresh ClipMetadata by running the columns in the order they were added.
 */
@SuppressWarnings("WeakerAccess")
public class CsvRecordMapper extends CsvMapper<ClipMetadata> {

    /**
     * Typed entry points into the base class. The raw overrides below route through them so
     * callers keep getting a CsvRecordMapper back.
     */
    public <V> CsvRecordMapper addColumn2(@Nonnull CsvColumn<ClipMetadata, V> column) {
        return (CsvRecordMapper) super.addColumn(column);
    }

    public CsvRecordMapper addColumn3(@Nonnull String header, @Nonnull BiConsumer<ClipMetadata, String> consumer) {
        return (CsvRecordMapper) super.addColumn(header, consumer);
    }

    ClipMetadata map(CSVRecord record) {
        ClipMetadata clipMetadata = new ClipMetadata();
        getColumns().forEach(column -> column.apply(record, clipMetadata));
        return clipMetadata;
    }

    @Override
    ClipMetadata mapRecord(CSVRecord record) {
        return map(record);
    }

    @SuppressWarnings("unchecked")
    @Override
    public CsvMapper addColumn(@Nonnull String header, @Nonnull BiConsumer consumer) {
        return this.addColumn3(header, consumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public CsvMapper addColumn(@Nonnull CsvColumn column) {
        return this.addColumn2(column);
    }
}
