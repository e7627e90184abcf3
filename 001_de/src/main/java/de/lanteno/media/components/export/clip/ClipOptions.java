/*
 * Settings for the clip export, held as JavaFX properties so they can be bound and changed after
 * creation; instances come from ClipOptionsBuilder, because the package-private constructor leaves
 * every property null.
 */
package de.lanteno.media.components.export.clip;

import de.lanteno.apple.bin.InsertMode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.export.ExportItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public class ClipOptions extends ExportItem {
    /**
     * Import policy copied onto each item in onStart; null leaves the item's policy unchanged.
     */
    ObjectProperty<InsertMode> addAction;

    BooleanProperty subclipEnabled;

    BooleanProperty defaultEnabled;

    /**
     * When true, item URIs are also resolved against the export file's folder.
     */
    BooleanProperty relativePaths;
    ObjectProperty<FsPath> rootFolder;

    BooleanProperty folderBinEnabled;
    ObjectProperty<FsPath> folderBinRoot;

    BooleanProperty binNameEnabled;
    StringProperty binName;

    BooleanProperty writeMetadata;

    /**
     * Package-private so that only the builder, which fills every property, creates instances.
     */
    ClipOptions() {

    }

    public ObjectProperty<InsertMode> getAddAction() {
        return addAction;
    }

    public BooleanProperty getSubclipEnabled() {
        return subclipEnabled;
    }

    public BooleanProperty getDefaultEnabled() {
        return defaultEnabled;
    }

    public BooleanProperty getRelativePaths() {
        return relativePaths;
    }

    public BooleanProperty getFolderBinEnabled() {
        return folderBinEnabled;
    }

    public ObjectProperty<FsPath> getFolderBinRoot() {
        return folderBinRoot;
    }

    public BooleanProperty getBinNameEnabled() {
        return binNameEnabled;
    }

    public StringProperty getBinName() {
        return binName;
    }

    public BooleanProperty getWriteMetadata() {
        return writeMetadata;
    }

    public ObjectProperty<FsPath> getRootFolder() {
        return rootFolder;
    }

    public static ClipOptionsBuilder newBuilder() {
        return new ClipOptionsBuilder();
    }

    /**
     * Subclip output is reported whenever subclip or default marker output is on, the same two
     * switches that let subclip markers through in ClipExporter.
     */
    @Override
    protected boolean hasDefault() {
        return true;
    }

    @Override
    protected boolean hasSubclip() {
        return subclipEnabled.get() || defaultEnabled.get();
    }




}
