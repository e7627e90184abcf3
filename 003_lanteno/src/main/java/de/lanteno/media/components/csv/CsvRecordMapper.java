/*
 * Mapper that builds a fresh DescriptiveMetaData for each record by applying every registered
 * column mapping to it. The withMapping methods return this mapper's own type so that calls can be
 * chained.
 */
package de.lanteno.media.components.csv;

import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;

import java.util.function.BiConsumer;

import org.apache.commons.csv.CSVRecord;

/**
 * Maps CSV records to descriptive media metadata.
 */
public class CsvRecordMapper extends AbstractCsvMapper<DescriptiveMetaData> {

    public <V> CsvRecordMapper withMapping(@Nonnull ColumnMapping<DescriptiveMetaData, V> mapping) {
        // The cast holds because the base addMapping returns this.
        return (CsvRecordMapper) super.addMapping(mapping);
    }

    public CsvRecordMapper withMapping(@Nonnull String columnHeader, @Nonnull BiConsumer<DescriptiveMetaData, String> writer) {
        return (CsvRecordMapper) super.addMapping(columnHeader, writer);
    }

    /**
     * Mappings run in the order they were added, so when two mappings write the same property, the
     * later one's value stays.
     */
    DescriptiveMetaData buildRecord(CSVRecord record) {
        final DescriptiveMetaData metaData = new DescriptiveMetaData();
        getMappings().forEach(m -> m.apply(record, metaData));
        return metaData;
    }

    @Override
    DescriptiveMetaData mapRecord(CSVRecord record) {
        return buildRecord(record);
    }

    @Override
    public AbstractCsvMapper<DescriptiveMetaData> addMapping(@Nonnull String columnHeader, @Nonnull BiConsumer<DescriptiveMetaData, String> writer) {
        return this.withMapping(columnHeader, writer);
    }

    @Override
    public <V> AbstractCsvMapper<DescriptiveMetaData> addMapping(@Nonnull ColumnMapping<DescriptiveMetaData, V> mapping) {
        return this.withMapping(mapping);
    }
}
