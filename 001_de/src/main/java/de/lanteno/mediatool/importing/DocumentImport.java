/*
 * Metadata import action over a selection of type T that reads descriptive metadata from a JDOM
 * document. parseMetadata turns the document into metadata entries through the inherited
 * metadataStore. createJobBuilder has the injected factory pair the DescriptiveMetadataImport
 * model with ImportDialog for the import job.
 */
package de.lanteno.mediatool.importing;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.importmetadata.ImportActionBuilder;
import de.lanteno.mediatool.importmetadata.ImportActionFactory;
import de.lanteno.mediatool.importmetadata.MetadataImportAction;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;

public class DocumentImport<T> extends MetadataImportAction<T>
{
    /**
     * Held for createJobBuilder; its type parameters fix the model and dialog to
     * DescriptiveMetadataImport and ImportDialog.
     */
    private final ImportActionFactory<DescriptiveMetadataImport, ImportDialog> factory;

    @Inject
    public DocumentImport(
            @Nonnull String name,
            @Nonnull SwingApplication app,
            @Nonnull SelectionModel<T> selectionModel,
            @Nonnull IndexControl indexControl,
            @Nonnull DescriptiveMetadataStore store,
            @Nonnull Document document,
            @Nonnull ImportActionFactory<DescriptiveMetadataImport, ImportDialog> factory)
    {
        super(name, app, selectionModel, indexControl, store, document);

        this.factory = factory;
    }

    @Nonnull
    @Override
    public List<DescriptiveMetaData> parseMetadata(Document document)
    {
        return metadataStore.readExportDocument(document);
    }

    @Override
    public ImportActionBuilder createJobBuilder()
    {
        return factory.create(DescriptiveMetadataImport.class, ImportDialog.class);
    }
}
