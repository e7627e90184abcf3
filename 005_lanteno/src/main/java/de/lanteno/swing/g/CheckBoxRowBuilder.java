/*
 * Fluent contract for a form row of check boxes. Each with-method returns a builder for chaining,
 * and build yields the Form. A check box stands alone, or is paired with a combo box, text field
 * or panel. Each part is passed as an instance or as a Supplier, and the text-field variants
 * ending in Size also take a ColumnWidth.
 */
package de.lanteno.swing.g;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public interface CheckBoxRowBuilder {
    CheckBoxRowBuilder withCheckBoxes(@Nonnull JCheckBox... checkBoxes);
    /**
     * Generic varargs, so call sites get an unchecked generic array creation warning.
     */
    CheckBoxRowBuilder withCheckBoxSuppliers(@Nonnull Supplier<JCheckBox>... checkBoxSuppliers);

    CheckBoxRowBuilder withComboBox(@Nonnull JCheckBox checkBox, @Nonnull JComboBox comboBox);
    /**
     * Despite the parameter name, the check box is passed as an instance; only the combo box comes
     * from a supplier.
     */
    CheckBoxRowBuilder withComboBoxSupplier(@Nonnull JCheckBox checkBoxSupplier, @Nonnull Supplier<JComboBox> comboBoxSupplier);
    CheckBoxRowBuilder withComboBoxSuppliers(@Nonnull Supplier<JCheckBox> checkBoxSupplier, @Nonnull Supplier<JComboBox> comboBoxSupplier);

    CheckBoxRowBuilder withTextField(@Nonnull JCheckBox checkBox, @Nonnull JTextField textField);
    CheckBoxRowBuilder withTextFieldSize(@Nonnull JCheckBox checkBox, @Nonnull JTextField textField, ColumnWidth columnWidth);

    /**
     * Here too the check box is an instance and only the text field is supplied.
     */
    CheckBoxRowBuilder withTextFieldSupplier(@Nonnull JCheckBox checkBoxSupplier, @Nonnull Supplier<JTextField> textFieldSupplier);
    /**
     * Same as the previous method, with a ColumnWidth for the text field.
     */
    CheckBoxRowBuilder withTextFieldSupplierSize(@Nonnull JCheckBox checkBoxSupplier, @Nonnull Supplier<JTextField> textFieldSupplier, ColumnWidth columnWidth);

    CheckBoxRowBuilder withTextFieldSuppliers(@Nonnull Supplier<JCheckBox> checkBoxSupplier, @Nonnull Supplier<JTextField> textFieldSupplier);
    CheckBoxRowBuilder withTextFieldSuppliersSize(@Nonnull Supplier<JCheckBox> checkBoxSupplier, @Nonnull Supplier<JTextField> textFieldSupplier, ColumnWidth columnWidth);

    CheckBoxRowBuilder withPanel(@Nonnull JCheckBox checkBox, @Nonnull JPanel panel);
    /**
     * The check box is an instance; only the panel comes from a supplier.
     */
    CheckBoxRowBuilder withPanelSupplier(@Nonnull JCheckBox checkBoxSupplier, @Nonnull Supplier<JPanel> panelSupplier);
    CheckBoxRowBuilder withPanelSuppliers(@Nonnull Supplier<JCheckBox> checkBoxSupplier, @Nonnull Supplier<JPanel> panelSupplier);

    Form build();
}
