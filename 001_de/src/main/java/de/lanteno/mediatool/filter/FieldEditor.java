/*
 * Base for one row of the multi-edit dialog: an option combo box, a label from the resource bundle
 * and an input component supplied by the subclass. Subclasses define the value type, how the
 * current value is read, and which listeners feed onValueChanged. The shared code keeps the option
 * in step with edits and asks the dialog to recompute its OK button. addTo must run once, after
 * construction, because it is what registers the listeners.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;

abstract class FieldEditor<T> {

    final MultipleEditDialog dialog;
    final JComboBox<EditOption> optionBox;
    private final String labelKey;
    final T originalValue;

    FieldEditor(MultipleEditDialog dialog, String labelKey, T originalValue) {
        this.dialog = dialog;
        // options() is called from the base constructor before any subclass field is assigned, so
        // overrides must not read subclass fields.
        this.optionBox = createOptionBox(options());
        this.labelKey = labelKey;
        this.originalValue = originalValue;
    }

    EditOption option() {
        return (EditOption) optionBox.getSelectedItem();
    }

    protected EditOption[] options() {
        return new EditOption[] { EditOption.KEEP, EditOption.CHANGE };
    }

    JComboBox<EditOption> createOptionBox(EditOption... options) {
        return new JComboBox<>(new SelectableListModel<>(options));
    }

    void addTo(Container c) {

        // Each option is shown by its resource text under the key
        // EditMultipleDialog.EditOption.<name>; a null entry shows as empty.
        ComboBoxSupport.setLabelFunction(optionBox, e -> e == null ? ""
                : Resources.getText(
                        "EditMultipleDialog.EditOption." + e.name()));

        optionBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                dialog.updateOkEnabled();
            }
        });

        bindListeners();

        c.add(optionBox, "top, w 100!");
        c.add(UI.createFieldLabel(Resources.getText(labelKey)),
                UI.rightAlignedLabelConstraints().height("26").alignY("top"));

        c.add(panelComponent(), "growx, wrap, wmin " + LayoutConstants.spanWidth(6));
    }

    abstract T currentValue();

    protected abstract Component inputComponent();

    protected abstract void bindListeners();

    protected Component panelComponent() {
        return inputComponent();
    }

    protected void onValueChanged(T v) {
        // Only editors that offer exactly KEEP and CHANGE are switched automatically: CHANGE when
        // the value differs from the original, KEEP when an edit returns to it. Example: with
        // original "Beach", typing "Beach 2" selects CHANGE and deleting the " 2" selects KEEP
        // again; Objects.equal treats two nulls as equal.
        if (Sets.newHashSet(options())
                .equals(Sets.newHashSet(EditOption.KEEP, EditOption.CHANGE))) {
            optionBox.setSelectedItem(
                Objects.equal(currentValue(), originalValue) ? EditOption.KEEP : EditOption.CHANGE);
        }
        dialog.updateOkEnabled();
    }
}
