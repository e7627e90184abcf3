/*
 * Narrows the column mapper to DescriptiveMetaData. addColumn2 and addColumn3 return
 * CsvRecordMapper for chaining, and the raw addColumn overrides send calls made through the base
 * type back through them.
 */
package de.lanteno.media.components.cache.csv;

import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;

/**
 * Maps each record onto a fresh DescriptiveMetaData by running the columns in the order they were added.
 */
@SuppressWarnings("WeakerAccess")
public class CsvRecordMapper extends CsvMapper<DescriptiveMetaData> {

    public <V> CsvRecordMapper addColumn2(@Nonnull CsvColumn<DescriptiveMetaData, V> column) {
        return (CsvRecordMapper) super.addColumn(column);
    }

    public CsvRecordMapper addColumn3(@Nonnull String header, @Nonnull BiConsumer<DescriptiveMetaData, String> consumer) {
        // The call runs through addColumn3, then the base string overload, then this class's
        // addColumn(CsvColumn) override by virtual dispatch, then addColumn2, and finally the base
        // addColumn(CsvColumn) through super, which adds to the list and ends the chain. The cast
        // holds because the base methods return this.
        return (CsvRecordMapper) super.addColumn(header, consumer);
    }

    DescriptiveMetaData map(CSVRecord record) {
        // A new object per record, so no two records share one target.
        DescriptiveMetaData clipMetadata = new DescriptiveMetaData();
        getColumns().forEach(column -> column.apply(record, clipMetadata));
        return clipMetadata;
    }

    @Override
    DescriptiveMetaData mapRecord(CSVRecord record) {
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
