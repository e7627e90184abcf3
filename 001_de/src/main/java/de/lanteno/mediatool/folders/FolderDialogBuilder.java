/*
 * Fluent builder that collects the parent volume, store path, owner window and modality for a
 * ComponentProvider that pairs ResourceBrowser with ResourceChooserDialog.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class FolderDialogBuilder extends ComponentProvider<ResourceBrowser, ResourceChooserDialog>
{
    /**
     * These fields stay null, or false for modal, until their setter runs; calling a setter again
     * overwrites the earlier value.
     */
    @InjectedField
    private Volume parent;

    @InjectedField
    private FsPath store;

    @InjectedField
    private Window window;

    @InjectedField
    private boolean modal;

    FolderDialogBuilder()
    {
        super(ResourceBrowser.class, ResourceChooserDialog.class);
    }

    /**
     * Each setter returns this so that calls can be chained.
     */
    public FolderDialogBuilder setParent(Volume parent)
    {
        this.parent = parent;
        return this;
    }

    public FolderDialogBuilder setStore(FsPath store)
    {
        this.store = store;
        return this;
    }

    public FolderDialogBuilder setWindow(Window window)
    {
        this.window = window;
        return this;
    }

    public FolderDialogBuilder setModal(boolean modal)
    {
        this.modal = modal;
        return this;
    }
}
