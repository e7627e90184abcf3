package de.lanteno.mediatool.importmetadata;

/**
 * Hands each metadata import action a builder for its options dialog: the dialog class and the
 * model class it edits.
 *
 * @param <M> the import model the dialog edits
 * @param <D> the options dialog
 */
public class ImportActionFactory<M extends ImportMetadataModel, D extends ImportMetadataDialog> {

    public ImportActionBuilder create(Class<M> modelClass, Class<D> dialogClass) {
        return new ImportActionBuilder(modelClass, dialogClass);
    }
}
