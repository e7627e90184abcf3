/*
 * Provider that pairs PresetManager with PresetManagerDialog through InjectingProvider and carries
 * the values marked @ComponentField: the preset service, the variable registry, the
 * selected-preset property and the owner window. The service and registry are fixed in the
 * constructor. Selection and window are set afterwards through fluent setters that return this for
 * chaining. Because the constructor is package-private, instances are built by PresetDialogFactory
 * or by other code in this package.
 */
package de.lanteno.mediatool.naming;

import java.awt.Window;

import javafx.beans.property.Property;

import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool2.ComponentField;
import de.lanteno.mediatool2.InjectingProvider;

public class PresetDialog extends InjectingProvider<PresetManager, PresetManagerDialog> {

    @ComponentField
    private final PresetService presetStore;
    @ComponentField
    private final VariableRegistry variableResolver;
    @ComponentField
    private Property<NamingPreset> selected;
    @ComponentField
    private Window window;
    
    PresetDialog(PresetService presetStore, VariableRegistry variableResolver) {
        super(PresetManager.class, PresetManagerDialog.class);
        this.presetStore = presetStore;
        this.variableResolver = variableResolver;
    }

    /**
     * Returns the property last stored by setSelected, or null before any such call.
     */
    public Property<NamingPreset> createContext() {
        return selected;
    }

    public PresetDialog setSelected(
            Property<NamingPreset> s) {
        this.selected = s;
        return this;
    }

    /**
     * @return the window
     */
    public Window getWindow() {
        return window;
    }

    /**
     * @param w the window to set
     * @return this
     */
    public PresetDialog setWindow(Window w) {
        this.window = w;
        return this;
    }

    public PresetService getPresetStore() {
        return presetStore;
    }

    public VariableRegistry getVariableResolver() {
        return variableResolver;
    }

}
