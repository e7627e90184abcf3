/*
 * Radio-button counterpart of ControlBindingBuilder. Each bind method takes radio buttons,
 * directly or as suppliers, alone or paired with a combo box, and returns the builder for chaining
 * until build yields a FormBuilder.
 */
package de.lanteno.swing.form;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public interface RadioBindingBuilder {

    RadioBindingBuilder bindRadioButtons(@Nonnull JRadioButton... radioButtons);

    RadioBindingBuilder bindRadioButtonSuppliers(@Nonnull Supplier<JRadioButton>... radioButtons);

    RadioBindingBuilder bindComboBox(@Nonnull JRadioButton radioButton, @Nonnull JComboBox comboBox);

    RadioBindingBuilder bindComboBoxSupplier(@Nonnull JRadioButton radioButton, @Nonnull Supplier<JComboBox> comboBox);

    RadioBindingBuilder bindComboBoxSuppliers(@Nonnull Supplier<JRadioButton> radioButton, @Nonnull Supplier<JComboBox> comboBox);

    FormBuilder build();
}
