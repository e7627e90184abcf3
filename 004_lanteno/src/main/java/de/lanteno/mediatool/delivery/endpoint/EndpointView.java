package de.lanteno.mediatool.delivery.endpoint;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.endpoint.ItemPanel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Container;


import javax.inject.Inject;
import javax.swing.JPasswordField;

import org.jdesktop.swingx.JXTextField;

public class EndpointView extends ItemPanel<EndpointModel> {

    @Inject
    public EndpointView(EndpointController controller) {
        super(controller);
        EndpointModel model = controller.getConfig();

        // The resource string is the field's prompt text, not an initial value.
        JXTextField labelField = new JXTextField(Resources.getString("EndpointForm.TextFields.DefaultText"));
        // Two-way binding: typing updates the model that buildEndpoint reads from.
        Bindings2.textBinding(labelField, model.labelProperty());

        JPasswordField passwordField = new JPasswordField();
        // Bound like the label field, so the entered token reaches buildEndpoint.
        Bindings2.textBinding(passwordField, model.passwordProperty());

        // Row labels are resource bundle keys, resolved through the resource factory set just above.
        FormBuilder.create().layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .into((Container) this)
                .factory(Resources.getFactory())
                .addRow("EndpointForm.Labels.Label", labelField, WidthSize.M)
                .addRow("EndpointForm.Labels.DevToken", passwordField, WidthSize.M)
                .build();
    }

}
