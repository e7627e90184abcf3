/*
 * Collects the volume, start path, owner window and root flag for a folder chooser, and passes
 * them to ModelViewBuilder, which pairs a FolderBrowserModel with a ResourceChooserDialog.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.mvc.BuilderProperty;
import de.lanteno.mvc.ModelViewBuilder;
import de.lanteno.content.FsPath;

import de.lanteno.content.Volume;

import java.awt.Window;

public class FolderBrowserBuilder extends ModelViewBuilder<FolderBrowserModel, ResourceChooserDialog> {

    /**
     * Fields marked as builder properties are the values the base builder hands on, so each setter
     * only stores its value and returns this for chaining.
     */
    @BuilderProperty
    private Volume volume;
    @BuilderProperty
    private FsPath path;
    @BuilderProperty
    private Window owner;
    @BuilderProperty
    private boolean includeRoot;

    FolderBrowserBuilder() {
        super(FolderBrowserModel.class, ResourceChooserDialog.class);
    }

    public FolderBrowserBuilder setVolume(Volume volume) {
        this.volume = volume;
        return this;
    }

    public FolderBrowserBuilder setPath(FsPath path) {
        this.path = path;
        return this;
    }

    public FolderBrowserBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public FolderBrowserBuilder setIncludeRoot(boolean includeRoot) {
        this.includeRoot = includeRoot;
        return this;
    }
    
}
