package de.lanteno.mediatool.csvimport;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.TaskQueue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.csv.CsvMetadataMapper;
import de.lanteno.media.components.cache.csv.CsvSerializer;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportAction;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.mediatool.importmetadata.MetadataActionBuilder;
import de.lanteno.mediatool.importmetadata.MetadataActionFactory;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.csv.CSVRecord;

/**
 * Import action for CSV records. The injected serializer turns the rows into clip metadata using
 * CsvMetadataMapper.mapper.
 */
public class CsvResolveImport<T> extends ImportAction<T> {

    private final MetadataActionFactory<CsvResolveImportConfig, CsvResolveImportLauncher> factory;
    private final CsvSerializer csvResolver;
    private final List<CSVRecord> records;

    @Inject
    public CsvResolveImport(@Nonnull SwingApplication context,
                            @Nonnull TaskQueue<T> queue,
                            @Nonnull ProviderRegistry providerRegistry,
                            @Nonnull MediaItemService cacheManager,
                            @Nonnull MetadataActionFactory<CsvResolveImportConfig, CsvResolveImportLauncher> factory,
                            @Nonnull ParsedMetadata<List<CSVRecord>> records,
                            @Nonnull CsvSerializer csvResolver) {

        super("Resolve CSV", context, queue, providerRegistry, cacheManager);

        this.factory = factory;
        this.csvResolver = csvResolver;
        // Only the parsed records are kept, not the ParsedMetadata wrapper.
        this.records = records.getMetadata();
    }

    @Override
    @Nonnull
    public List<DescriptiveMetaData> loadItems() {
        return csvResolver.parse(records, CsvMetadataMapper.mapper);
    }

    @Override
    public List<DescriptiveMetaData> prepareItems(List<DescriptiveMetaData> items, ImportOptions model) {
        return super.prepareItems(items, model);
    }

    /**
     * Pairs CsvResolveImportConfig with its launcher. Both must match the factory's type
     * parameters.
     */
    @Override
    public MetadataActionBuilder createImporter() {
        return factory.createAction(
                CsvResolveImportConfig.class,
                CsvResolveImportLauncher.class);
    }
}
