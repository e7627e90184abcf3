package de.lanteno.mediatool.localEndpoint;

import de.lanteno.mediatool.delivery.EndpointFormView;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.FileChooserDialog;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormLayout;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

public class LocalEndpointForm extends EndpointFormView<LocalEndpointModel> {

	@Inject
	public LocalEndpointForm(LocalEndpointController controller) {
		super(controller);

		LocalEndpointModel model = controller.getModel();

		// JXTextField shows this resource text as a prompt while the field is empty.
		JXTextField label = new JXTextField(Resources.getString("EndpointForm.TextFields.DefaultText"));
		Bindings2.bindText(label, model.labelProperty());

		JTextField pathField = new JTextField();
		Bindings2.bindText(pathField, model.pathProperty());

		JButton dirChooser = new JButton(Resources.getString("DirChooser.Button.Label"));
		// The chosen directory is written into the text field, and the text binding carries it to
		// the model. If the dialog is cancelled, the Optional is empty and the path is unchanged.
		dirChooser.addActionListener(event -> {
			new FileChooserDialog().parent(ComponentUtils.getWindow(event)).showDialog().ifPresent(dir -> {
				pathField.setText(dir.getPath());
			});
		});

		// The form is laid out in the constructor, after the model bindings above exist.
		FormBuilder fb = FormBuilder.create();
		fb.layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.container(this)
				.resources(Resources.getBundle())
				.addField("EndpointForm.Labels.Label", label, FieldAlignment.M)
				.addField("EndpointForm.Labels.Path", pathField, dirChooser, FieldAlignment.L)
				.build();
	}

}
