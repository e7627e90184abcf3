/*
 * Holds one form field of the preset dialog: its resource label key, its text component, and a
 * function that picks the matching string property from a preset.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.swing.SwingBinding;

import java.util.function.Function;

import javafx.beans.property.StringProperty;

import javax.swing.text.JTextComponent;

class MetaDataField
{

    final String labelKey;
    final JTextComponent component;
    final Function<MetaDataPreset, StringProperty> valueFunction;

    /**
     * This is null until the first refresh; after that it is replaced on each selection change,
     * with the old binding released first.
     */
    private SwingBinding binding;

    MetaDataField(String labelKey, JTextComponent component, Function<MetaDataPreset, StringProperty> valueFunction)
    {
        this.labelKey = labelKey;
        this.component = component;
        this.valueFunction = valueFunction;
    }

    SwingBinding getBinding()
    {
        return binding;
    }

    void setBinding(SwingBinding binding)
    {
        this.binding = binding;
    }

}
