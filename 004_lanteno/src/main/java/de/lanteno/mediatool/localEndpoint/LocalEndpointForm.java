/*
 * Builds the edit panel for a local directory endpoint. It has a label field and a path field,
 * each text-bound to the controller's model, plus a button that opens a chooser and writes the
 * chosen path into the path field.
 */
package de.lanteno.mediatool.localEndpoint;

import de.lanteno.mediatool.endpoint.ItemPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.LayoutStyle;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

public class LocalEndpointForm extends ItemPanel<LocalEndpointModel> {

	@Inject
	public LocalEndpointForm(LocalEndpointController controller) {
		super(controller);

		LocalEndpointModel model = controller.getConfig();

		// The resource string is passed to JXTextField as prompt text, shown while the field is
		// empty, not as its content.
		JXTextField label = new JXTextField(Resources.getString("EndpointForm.TextFields.DefaultText"));
		Bindings2.textBinding(label, model.labelProperty());

		JTextField pathField = new JTextField();
		Bindings2.textBinding(pathField, model.pathProperty());

		JButton dirChooser = new JButton(Resources.getString("DirChooser.Button.Label"));
		dirChooser.addActionListener(event -> {
			// Cancelling yields an empty Optional and leaves the path unchanged. A chosen path
			// goes through the text field, so the binding carries it to the model.
			new FileChooser().parent(EventWindows.of(event)).show().ifPresent(dir -> {
				pathField.setText(dir.getPath());
			});
		});

		FormBuilder fb = FormBuilder.create();
		fb.layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.container(this)
				.factory(Resources.getFactory())
				.addRow("EndpointForm.Labels.Label", label, WidthSize.M)
				.addRow("EndpointForm.Labels.Path", pathField, dirChooser, WidthSize.L)
				.build();
	}

}
