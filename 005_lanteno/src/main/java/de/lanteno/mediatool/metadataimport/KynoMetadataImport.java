/*
 * Import action for metadata that arrives as a parsed XML Document. The constructor unwraps the
 * document from ParsedMetadata. loadItems converts it with DescriptiveMetadataReader.read, and
 * createImporter asks the factory for a builder pairing DescriptiveMetadataImportConfig with
 * DescriptiveMetadataImportLauncher. "Kyno metadata" is the action name passed to the superclass.
 */
package de.lanteno.mediatool.metadataimport;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.TaskQueue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportAction;
import de.lanteno.mediatool.importmetadata.MetadataActionBuilder;
import de.lanteno.mediatool.importmetadata.MetadataActionFactory;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;

public class KynoMetadataImport<T> extends ImportAction<T> {
    private final MetadataActionFactory<DescriptiveMetadataImportConfig, DescriptiveMetadataImportLauncher> factory;
    private final Document document;

    @Inject
    public KynoMetadataImport(@Nonnull SwingApplication context,
                              @Nonnull TaskQueue<T> queue,
                              @Nonnull ProviderRegistry providerRegistry,
                              @Nonnull MediaItemService cacheManager,
                              @Nonnull ParsedMetadata<Document> document,
                              @Nonnull MetadataActionFactory<DescriptiveMetadataImportConfig, DescriptiveMetadataImportLauncher> factory) {
        super("Kyno metadata", context, queue, providerRegistry, cacheManager);

        this.factory = factory;
        // The document is fetched once, so every loadItems call reads this same instance.
        this.document = document.getMetadata();
    }

    @Override
    @Nonnull
    public List<DescriptiveMetaData> loadItems() {
        // The document is read again on each call; nothing is cached between calls.
        return DescriptiveMetadataReader.read(document);
    }

    @Override
    public MetadataActionBuilder createImporter() {
        // Only the config and launcher classes are named here; what is built from them is up to
        // the factory.
        return factory.createAction(
                DescriptiveMetadataImportConfig.class,
                DescriptiveMetadataImportLauncher.class);
    }
}
