/*
 * Feeds CSV records that arrive already parsed into the metadata import flow. The constructor
 * takes the record list out of the injected ParsedMetadata once. parseMetadata turns those records
 * into descriptive metadata through the serializer and CsvMetadataMapper. describeSource reports
 * how many records there are, and createJobBuilder asks the factory for a builder that pairs
 * CsvResolveImportConfig with ImportDialog.
 */
package de.lanteno.mediatool.csvimport;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.csv.CsvMetadataMapper;
import de.lanteno.media.components.cache.csv.CsvSerializer;
import de.lanteno.mediatool.importing.ImportDialog;
import de.lanteno.mediatool.importmetadata.ImportActionBuilder;
import de.lanteno.mediatool.importmetadata.ImportActionFactory;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.MetadataImportAction;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;
import de.lanteno.swing2.SelectionModel;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.csv.CSVRecord;
import org.jdom2.Document;

public class CsvResolveImport<T> extends MetadataImportAction<T> {

    private final ImportActionFactory<CsvResolveImportConfig, ImportDialog> factory;
    private final CsvSerializer csvResolver;
    private final List<CSVRecord> records;

    @Inject
    public CsvResolveImport(@Nonnull SwingApplication context,
                            @Nonnull SelectionModel<T> queue,
                            @Nonnull IndexControl providerRegistry,
                            @Nonnull DescriptiveMetadataStore cacheManager,
                            @Nonnull ImportActionFactory<CsvResolveImportConfig, ImportDialog> factory,
                            @Nonnull ParsedMetadata<List<CSVRecord>> records,
                            @Nonnull CsvSerializer csvResolver) {

        // No document: the records come parsed.
        super("Resolve CSV", context, queue, providerRegistry, cacheManager, null);

        this.factory = factory;
        this.csvResolver = csvResolver;
        // parseMetadata and describeSource both read this list; it is fetched from the
        // ParsedMetadata here and nowhere else.
        this.records = records.getMetadata();
    }

    @Override
    @Nonnull
    public List<DescriptiveMetaData> parseMetadata(Document importDocument) {
        // The importDocument argument is ignored: the result comes only from the records stored at
        // construction, mapped field by field by the shared CsvMetadataMapper.
        return csvResolver.parse(records, CsvMetadataMapper.mapper);
    }

    @Override
    protected Object describeSource() {
        // With three records this yields "3 CSV records".
        return records.size() + " CSV records";
    }

    @Override
    public List<DescriptiveMetaData> filterMetadata(List<DescriptiveMetaData> items, ImportCallback model) {
        // Adds no filtering of its own, so items pass through exactly as the superclass decides.
        return super.filterMetadata(items, model);
    }

    @Override
    public ImportActionBuilder createJobBuilder() {
        // Only the config model class and the dialog class are named here; what is built from them
        // is up to the factory.
        return factory.create(
                CsvResolveImportConfig.class,
                ImportDialog.class);
    }
}
