/*
 * Supplies the dialog and settings types to ComponentProvider and carries the injected fields for
 * one search. The export action fills these with chained calls and then uses create() and
 * showForResult() from the base class.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class DanglingSearch extends ComponentProvider<DanglingMetadataSettings, DanglingMetadataDialog> {
    /**
     * The window and item are injected fields set by the builder methods; storage is fixed at
     * construction.
     */
    @InjectedField
    private final CustomConfigLoader storage;
    @InjectedField
    private Window window;
    @InjectedField
    private ViewNode item;

    DanglingSearch(CustomConfigLoader storage) {
        super(DanglingMetadataSettings.class, DanglingMetadataDialog.class);
        this.storage = storage;
    }

    /**
     * Returns this, so window and item can be set in one chain.
     */
    DanglingSearch withWindow(Window window) {
        this.window = window;
        return this;
    }

    DanglingSearch withItem(ViewNode item) {
        this.item = item;
        return this;
    }
}
