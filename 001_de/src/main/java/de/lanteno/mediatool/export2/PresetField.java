/*
 * Describes one row of the preset details form: a label resource key, the text component shown for
 * it, and a function that picks the matching string property from a preset. The binding slot holds
 * that row's current text binding so the dialog can dispose it before rebinding.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.swing.Lifecycle;

import java.util.function.Function;

import javafx.beans.property.StringProperty;

import javax.swing.text.JTextComponent;

class PresetField {

    final String label;
    final JTextComponent component;
    final Function<MetaDataPreset, StringProperty> propertyAccessor;
    private Lifecycle binding;

    PresetField(String label, JTextComponent component, Function<MetaDataPreset, StringProperty> propertyAccessor) {
        this.label = label;
        this.component = component;
        this.propertyAccessor = propertyAccessor;
    }

    Lifecycle getBinding() {
        return binding;
    }

    void setBinding(Lifecycle binding) {
        this.binding = binding;
    }
}
