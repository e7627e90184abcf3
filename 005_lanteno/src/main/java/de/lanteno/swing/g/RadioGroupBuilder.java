/*
 * Fluent contract for a radio-button group in a form. Buttons stand alone or are paired with a
 * combo box, each passed as an instance or as a Supplier, and build returns the Form.
 */
package de.lanteno.swing.g;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public interface RadioGroupBuilder {
    RadioGroupBuilder withRadioButtons(@Nonnull JRadioButton... radioButtons);
    /**
     * Generic varargs, so call sites get an unchecked generic array creation warning.
     */
    RadioGroupBuilder withRadioButtonSuppliers(@Nonnull Supplier<JRadioButton>... checkBoxSuppliers);

    RadioGroupBuilder withComboBox(@Nonnull JRadioButton radioButton, @Nonnull JComboBox comboBox);
    /**
     * Despite the parameter name, the radio button is an instance; only the combo box comes from a
     * supplier.
     */
    RadioGroupBuilder withComboBoxSupplier(@Nonnull JRadioButton checkBoxSupplier, @Nonnull Supplier<JComboBox> comboBoxSupplier);
    RadioGroupBuilder withComboBoxSuppliers(@Nonnull Supplier<JRadioButton> checkBoxSupplier, @Nonnull Supplier<JComboBox> comboBoxSupplier);

    Form build();
}
