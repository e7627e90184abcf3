package de.lanteno.mediatool.delivery.endpoint;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.delivery.EndpointFormView;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;

import java.awt.Container;

import javafx.beans.property.Property;

import javax.inject.Inject;
import javax.swing.JPasswordField;

import org.jdesktop.swingx.JXTextField;

public class EndpointView extends EndpointFormView<EndpointModel> {

    @Inject
    public EndpointView(EndpointController controller) {
        super(controller);
        EndpointModel model = controller.getModel();

        // The resource string is the field's prompt text, not an initial value.
        JXTextField labelField = new JXTextField(Resources.getString("EndpointForm.TextFields.DefaultText"));
        // Two-way binding: typing updates the model that createContext reads from.
        Bindings2.bind(labelField, (Property) model.labelProperty());

        JPasswordField passwordField = new JPasswordField();
        // Bound like the label field, so the entered token reaches createContext.
        Bindings2.bind(passwordField, (Property) model.passwordProperty());

        // Row labels are resource bundle keys, resolved through the bundle set just above.
        FormBuilder.create().layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .into((Container) this)
                .withBundle(Resources.getBundle())
                .addRow("EndpointForm.Labels.Label", labelField, FieldAlignment.M)
                .addRow("EndpointForm.Labels.DevToken", passwordField, FieldAlignment.M)
                .build();
    }

}
