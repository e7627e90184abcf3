/*
 * Builds the endpoint form from the controller's EndpointModel. A text field is bound to the label
 * property and a password field to the password property. FormBuilder then lays them out as two
 * labeled rows on this panel, so edits in either field update the model.
 */
package de.lanteno.mediatool.endpoint3;

import de.lanteno.mediatool.endpoint.ItemPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.LayoutStyle;

import javax.inject.Inject;
import javax.swing.JPasswordField;

import org.jdesktop.swingx.JXTextField;

public class EndpointView extends ItemPanel<EndpointModel> {

    @Inject
    public EndpointView(EndpointController controller) {
        super(controller);

        EndpointModel config = controller.getConfig();

        // The constructor argument is the field's prompt text, looked up by resource key, and not
        // its initial value.
        JXTextField nameField = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
        Bindings2.textBinding(nameField, config.labelProperty());

        JPasswordField passwordField = new JPasswordField();
        Bindings2.textBinding(passwordField, config.passwordProperty());

        // Rows appear in call order, so the label field sits above the token field, and each row
        // starts with a resource key.
        FormBuilder.create()
                .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .parent(this)
                .factory(Resources.getFactory())
                .row("EndpointForm.Labels.Label", nameField, WidthSize.M)
                .row("EndpointForm.Labels.DevToken", passwordField, WidthSize.M)
                .build();
    }
}
