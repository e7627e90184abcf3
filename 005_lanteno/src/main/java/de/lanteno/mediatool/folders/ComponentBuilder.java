/*
 * Fluent builder for a FolderComponent backed by FolderComponentImpl. Each setter stores one value
 * in a field marked @InjectedField and returns the builder so calls can be chained. The base class
 * receives the interface and implementation classes.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.builder.ExportDialogBase;
import de.lanteno.builder.InjectedField;
import de.lanteno.content.FsPath;

import de.lanteno.content.Volume;

import java.awt.Window;

public class ComponentBuilder extends ExportDialogBase<FolderComponent, FolderComponentImpl> {

    @InjectedField
    private Volume settings;
    @InjectedField
    private FsPath source;
    @InjectedField
    private Window owner;
    @InjectedField
    private boolean modal;

    /**
     * Package-private, so outside code obtains builders through ComponentBuilderFactory.
     */
    ComponentBuilder() {
        super(FolderComponent.class, FolderComponentImpl.class);
    }

    public ComponentBuilder setSettings(Volume settings) {
        this.settings = settings;
        return this;
    }
    public ComponentBuilder setSource(FsPath source) {
        this.source = source;
        return this;
    }
    public ComponentBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }
    public ComponentBuilder setModal(boolean modal) {
        this.modal = modal;
        return this;
    }

}
