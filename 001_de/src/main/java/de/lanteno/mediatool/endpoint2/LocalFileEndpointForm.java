/*
 * Builds the Swing form for a local file endpoint: a label field and a directory field, each
 * two-way bound to the controller's model. A browse button writes the chosen file's path into the
 * directory field. The binding then carries that path into the model, so the controller sees edits
 * without any explicit save step.
 */
package de.lanteno.mediatool.endpoint2;

import de.lanteno.mediatool.endpoint.ItemPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.EventWindows;

import java.awt.Container;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

public class LocalFileEndpointForm extends ItemPanel<LocalFileEndpointModel> {

    @Inject
    public LocalFileEndpointForm(LocalFileEndpointController controller) {
        super(controller);

        // The same model instance the controller reads from and writes to, so all bindings below
        // act on shared state.
        LocalFileEndpointModel config = controller.getConfig();

        // The resource text is shown as the empty-field prompt of the JXTextField, not as its
        // value.
        JXTextField labelTextField = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
        Bindings2.textBinding(labelTextField, config.labelProperty());

        JTextField directoryTextField = new JTextField();
        Bindings2.textBinding(directoryTextField, config.pathProperty());

        JButton directoryButton = new JButton(Resources.getText("DirChooser.Button.Label"));
        // The chooser is parented to the window that fired the click, so the dialog centres on and
        // blocks that window.
        directoryButton.addActionListener(event -> {
            new FileChooser()
                    .parent(EventWindows.of(event))
                    .show()
                    .ifPresent(value -> {
                        // Setting the text field rather than the model keeps one write path; the
                        // text binding pushes the value into pathProperty. Nothing changes if the
                        // chooser is cancelled, since the Optional is then empty.
                        directoryTextField.setText(value.getPath());
                    });
        });

        // The row label arguments are resource keys resolved through the factory; the path row
        // places the button after the field.
        FormBuilder.create()
         .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
         .container((Container) this)
         .factory(Resources.getFactory())
         .addRow("EndpointForm.Labels.Label", labelTextField, WidthSize.M)
         .addRow("EndpointForm.Labels.Path", directoryTextField, directoryButton, WidthSize.L)
         .build();
    }
}
