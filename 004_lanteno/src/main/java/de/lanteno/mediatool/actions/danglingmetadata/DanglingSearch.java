package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.navigator.NavigatorNode;
import de.lanteno.ui.DialogBuilder;
import de.lanteno.ui.Provided;

import java.awt.Window;

public class DanglingSearch extends DialogBuilder<DanglingMetadataSettings, DanglingMetadataDialog> {
    @Provided
    private final CustomConfigLoader storage;
    @Provided
    private Window window;
    @Provided
    private NavigatorNode item;

    DanglingSearch(CustomConfigLoader storage) {
        super(DanglingMetadataSettings.class, DanglingMetadataDialog.class);
        this.storage = storage;
    }

    DanglingSearch withWindow(Window window) {
        this.window = window;
        return this;
    }

    DanglingSearch withItem(NavigatorNode item) {
        this.item = item;
        return this;
    }
}
