/*
 * Holds the export option values as observable JavaFX properties so the dialog's Swing controls
 * can bind to them. applyOptions copies an ExportOptions into the properties, and buildOptions
 * creates a new ExportOptions from their current values. One instance lives on the action and is
 * reused each time the dialog opens, so values persist between openings.
 */
package de.lanteno.mediatool.export.targets;

import de.lanteno.apple.fcpxml.model.UpdateBehaviour;
import de.lanteno.media.components.cache.options.fcpxml.ExportOptions;
import de.lanteno.model.ResourcePath;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ExportOptionsProperties {

    private ObjectProperty<UpdateBehaviour> updateBehaviour = new SimpleObjectProperty<>();
    private BooleanProperty createSubclips = new SimpleBooleanProperty();
    private BooleanProperty subclipsAsMarkers = new SimpleBooleanProperty();
    private BooleanProperty useRelativePaths = new SimpleBooleanProperty();

    /**
     * Filled from the options' base folder by applyOptions.
     */
    private ObjectProperty<ResourcePath> binsFromFoldersRoot = new SimpleObjectProperty<ResourcePath>();
    private BooleanProperty binsFromFolders = new SimpleBooleanProperty();
    /**
     * Filled from the options' bins-from-folders root and bound to the dialog's root combo.
     */
    private ObjectProperty<ResourcePath> binsRoot = new SimpleObjectProperty<>();
    private BooleanProperty binsFromSpecified = new SimpleBooleanProperty();
    private StringProperty binsFromSpecifiedPath = new SimpleStringProperty();
    private BooleanProperty writeXmp = new SimpleBooleanProperty();

    ExportOptionsProperties() {
        super();
    }

    ObjectProperty<UpdateBehaviour> updateBehaviourProperty() {
        return updateBehaviour;
    }

    BooleanProperty createSubclipsProperty() {
        return createSubclips;
    }

    BooleanProperty subclipsAsMarkersProperty() {
        return subclipsAsMarkers;
    }

    BooleanProperty useRelativePathsProperty() {
        return useRelativePaths;
    }

    ObjectProperty<ResourcePath> binsFromFoldersRootProperty() {
        return binsFromFoldersRoot;
    }

    BooleanProperty binsFromFoldersProperty() {
        return binsFromFolders;
    }

    ObjectProperty<ResourcePath> binsRootProperty() {
        return binsRoot;
    }

    BooleanProperty binsFromSpecifiedProperty() {
        return binsFromSpecified;
    }

    StringProperty binsFromSpecifiedPathProperty() {
        return binsFromSpecifiedPath;
    }

    BooleanProperty writeXmpProperty() {
        return writeXmp;
    }

    /**
     * Passes the current property values positionally to the ExportOptions constructor, so this
     * order must match its parameters. The trailing true is always passed.
     */
    ExportOptions buildOptions() {
        return new ExportOptions(
                updateBehaviour.get(),
                createSubclips.get(),
                this.subclipsAsMarkers.get(),
                this.useRelativePaths.get(),
                binsFromFoldersRoot.get(),
                binsFromFolders.get(),
                binsRoot.get(),
                binsFromSpecified.get(),
                binsFromSpecifiedPath.get(),
                writeXmp.get(),
                true);
    }

    /**
     * Overwrites every property from the given options, which updates any bound controls.
     */
    void applyOptions(ExportOptions options) {
        updateBehaviour.set(options.getUpdateBehaviour());
        createSubclips.set(options.isCreateSubclips());
        subclipsAsMarkers.set(options.isSubclipsAsMarkers());
        useRelativePaths.set(options.isUseRelativePaths());

        binsFromFoldersRoot.set(options.getBaseFolder());
        binsFromFolders.set(options.isBinsFromFolders());

        binsRoot.set(options.getBinsFromFoldersRoot());
        binsFromSpecified.set(options.isBinsFromSpecified());
        binsFromSpecifiedPath.set(options.getBinsFromSpecifiedPath());

        writeXmp.set(options.isWriteXmp());
    }
}
