/*
 * Builds the common connection form for an endpoint: a label, a URL link whose text follows the
 * binding's URL, and host, port, user and password fields, each bound to the binding's model. A
 * scheme selector is added only when the binding offers more than one scheme. Subclasses add
 * further fields through addFields, which runs after the common rows and before FormBuilder.build
 * lays out the form.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.FxBindings;
import de.lanteno.swing.LinkLabel;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.g.LayoutType;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

public class EndpointForm<T extends EndpointModel> extends PresenterPanel<T> {

	private FormBuilder formBuilder;

	public EndpointForm(final EndpointBinding<T> binding) {
		// Uses the regular two-column layout with short labels.
		this(binding, LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS);
	}

	public EndpointForm(final EndpointBinding<T> binding, final LayoutType layout) {
		super(binding);
		final EndpointModel model = binding.getModel();
		JXTextField label = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
		FxBindings.bind(label, model.labelProperty());

		LinkLabel url = new LinkLabel("");
		FxBindings.bindText(url, binding.getUrl());

		JTextField host = new JTextField();
		FxBindings.bind(host, model.hostProperty());
		JXTextField port = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
		FxBindings.bind(port, model.portProperty());
		JTextField username = new JTextField();
		FxBindings.bind(username, model.usernameProperty());
		JPasswordField password = new JPasswordField();
		FxBindings.bind(password, model.passwordProperty());
		ColumnWidth w = ColumnWidth.M;
		formBuilder = FormBuilder.create().layout(layout)
						.container(this)
						.bundle(Resources.getFactory())
				.add("EndpointForm.Labels.Label", label, w)
				.add("EndpointForm.Labels.Url", url, w);

		// With a single scheme there is no selector, and the model's scheme value is not touched
		// here.
		if(binding.getSchemes().length > 1) {
			JComboBox<String> scheme = new JComboBox<>(new ListComboBoxModel<>(binding.getSchemes()));
			ComboBoxes.setLabelProvider(scheme, s -> {
				return Resources.getText("UriScheme." + s);
			});
			FxBindings.bind(scheme, model.schemeProperty(), s -> s);
			formBuilder.add("EndpointForm.Labels.Scheme", scheme, ColumnWidth.S);
		}

		formBuilder.add("EndpointForm.Labels.Host", host, w)
				.add("EndpointForm.Labels.Port", port, w)
				.add("EndpointForm.Labels.User", username, w)
				.add("EndpointForm.Labels.Password", password, w);

		// addFields is called from this constructor, so an overriding subclass's version runs
		// before that subclass's own field initializers and constructor body. Any fields it adds
		// appear after the password row.
		addFields(formBuilder);
		formBuilder.build();
	}


	// Hook for subclasses to add their own fields before the form is built.
	protected void addFields(FormBuilder builder) {
	}



}
