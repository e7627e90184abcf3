/*
 * Collects clip export settings as plain values with defaults and turns them into ClipOptions.
 * Each setter returns the builder for chaining, and build wraps every value in a fresh property,
 * so one builder can yield several independent option sets.
 */
package de.lanteno.media.components.export.clip;

import de.lanteno.apple.bin.InsertMode;
import de.lanteno.content.FsPath;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ClipOptionsBuilder {
    /**
     * Defaults are add if not found, both marker kinds enabled, absolute paths, no folder bins or
     * named bin, and metadata written back to the media files.
     */
    private InsertMode addAction = InsertMode.ADDIFNOTFOUND;
    private boolean subclipEnabled = true;
    private boolean defaultEnabled = true;
    private boolean relativePaths = false;

    private FsPath rootFolder = null;

    private boolean folderBinEnabled = false;
    /**
     * Null makes folder bins use only the item's parent folder name.
     */
    private FsPath folderBinRoot = null;

    private boolean binNameEnabled = false;
    /**
     * An empty bin name leaves the named bin unused even when binNameEnabled is true, since
     * ClipExporter skips empty names.
     */
    private String binName = "";
    
    private boolean writeMetadata = true;

    public ClipOptionsBuilder() {}

    public ClipOptionsBuilder setAddAction(final InsertMode pAddAction) {
        addAction = pAddAction;

        return this;
    }

    public ClipOptionsBuilder setSubclipEnabled(final boolean pSubclipEnabled) {
        subclipEnabled = pSubclipEnabled;

        return this;
    }

    public ClipOptionsBuilder setDefaultEnabled(final boolean pDefaultEnabled) {
        defaultEnabled = pDefaultEnabled;

        return this;
    }

    public ClipOptionsBuilder setRelativePaths(final boolean pRelativePaths) {
        relativePaths = pRelativePaths;

        return this;
    }

    public ClipOptionsBuilder setRootFolder(final FsPath pRootFolder) {
        rootFolder = pRootFolder;

        return this;
    }

    public ClipOptionsBuilder setFolderBinEnabled(final boolean pFolderBinEnabled) {
        folderBinEnabled = pFolderBinEnabled;

        return this;
    }

    public ClipOptionsBuilder setFolderBinRoot(final FsPath pFolderBinRoot) {
        folderBinRoot = pFolderBinRoot;

        return this;
    }

    public ClipOptionsBuilder setBinNameEnabled(final boolean pBinNameEnabled) {
        binNameEnabled = pBinNameEnabled;

        return this;
    }

    public ClipOptionsBuilder setBinName(final String pBinName) {
        binName = pBinName;

        return this;
    }

    public ClipOptionsBuilder setWriteMetadata(final boolean pWriteMetadata) {
        writeMetadata = pWriteMetadata;
        
        return this;
    }

    /**
     * Values are copied into new properties here, so later setter calls do not reach options
     * already built.
     */
    public ClipOptions build() {
        ClipOptions instance = new ClipOptions();

        instance.addAction = new SimpleObjectProperty<>(addAction);
        instance.subclipEnabled = new SimpleBooleanProperty(subclipEnabled);
        instance.defaultEnabled = new SimpleBooleanProperty(defaultEnabled);
        instance.relativePaths = new SimpleBooleanProperty(relativePaths);
        instance.rootFolder = new SimpleObjectProperty<>(rootFolder);
        instance.folderBinEnabled = new SimpleBooleanProperty(folderBinEnabled);
        instance.folderBinRoot = new SimpleObjectProperty<>(folderBinRoot);
        instance.binNameEnabled = new SimpleBooleanProperty(binNameEnabled);
        instance.binName = new SimpleStringProperty(binName);
        instance.writeMetadata = new SimpleBooleanProperty(writeMetadata);
        
        return instance;
    }

}
