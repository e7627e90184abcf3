/*
 * Fluent contract for pairing check boxes with other controls. Every bind method returns a
 * ControlBindingBuilder, so calls can be chained, and build ends the chain by returning a
 * FormBuilder. Controls can be passed directly or as suppliers, and the WithSize variants also
 * take a WidthSize.
 */
package de.lanteno.swing.form;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public interface ControlBindingBuilder {
    /**
     * Takes any number of check boxes in one call, with no partner control.
     */
    ControlBindingBuilder bindCheckBoxes(@Nonnull JCheckBox... checkBoxes);

    /**
     * Same as bindCheckBoxes, but each check box is given as a Supplier.
     */
    ControlBindingBuilder bindCheckBoxSuppliers(@Nonnull Supplier<JCheckBox>... checkBoxes);

    ControlBindingBuilder bindComboBox(@Nonnull JCheckBox checkBox, @Nonnull JComboBox comboBox);

    ControlBindingBuilder bindComboBoxSupplier(@Nonnull JCheckBox checkBox, @Nonnull Supplier<JComboBox> comboBox);

    /**
     * In the methods ending in Suppliers, both the check box and its partner come from suppliers.
     * In those ending in Supplier, only the partner control does.
     */
    ControlBindingBuilder bindComboBoxSuppliers(@Nonnull Supplier<JCheckBox> checkBox, @Nonnull Supplier<JComboBox> comboBox);

    ControlBindingBuilder bindTextField(@Nonnull JCheckBox checkBox, @Nonnull JTextField textField);

    ControlBindingBuilder bindTextFieldWithSize(@Nonnull JCheckBox checkBox, @Nonnull JTextField textField, WidthSize size);

    ControlBindingBuilder bindTextFieldSupplier(@Nonnull JCheckBox checkBox, @Nonnull Supplier<JTextField> textField);

    ControlBindingBuilder bindTextFieldSupplierWithSize(@Nonnull JCheckBox checkBox, @Nonnull Supplier<JTextField> textField, WidthSize size);

    ControlBindingBuilder bindTextFieldSuppliers(@Nonnull Supplier<JCheckBox> checkBox, @Nonnull Supplier<JTextField> textField);

    ControlBindingBuilder bindTextFieldSuppliersWithSize(@Nonnull Supplier<JCheckBox> checkBox, @Nonnull Supplier<JTextField> textField, WidthSize size);

    ControlBindingBuilder bindPanel(@Nonnull JCheckBox checkBox, @Nonnull JPanel panel);

    ControlBindingBuilder bindPanelSupplier(@Nonnull JCheckBox checkBox, @Nonnull Supplier<JPanel> panel);

    ControlBindingBuilder bindPanelSuppliers(@Nonnull Supplier<JCheckBox> checkBox, @Nonnull Supplier<JPanel> panel);

    FormBuilder build();
}
