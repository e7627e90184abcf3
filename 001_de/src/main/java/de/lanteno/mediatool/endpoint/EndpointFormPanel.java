/*
 * Builds the connection form for an endpoint whose Swing fields are bound through Bindings2 to the
 * properties of the binding's settings object, while a selectable label shows the binding's URL.
 * Rows go through FormBuilder in a fixed order, a scheme chooser is added only when several
 * schemes exist, and subclasses can add rows through a hook before the form is built.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

public class EndpointFormPanel<T extends ConnectionSettings> extends ItemPanel<T> {
	private FormBuilder form;
	
	public EndpointFormPanel(UrlBinding<T> binding) {
		this(binding, LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS);
	}
	
	public EndpointFormPanel(UrlBinding<T> binding, LayoutStyle layout) {
		super(binding);
		
		// Every input below binds to a property of this one settings object, so edits land in the
		// binding's config.
		ConnectionSettings configuration = binding.getConfig();

		JXTextField labelField = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
		Bindings2.textBinding(labelField, configuration.labelProperty());

		SelectableLabel urlLabel = new SelectableLabel("");
		Bindings2.titledBinding(urlLabel, binding.getUrl());

		JTextField hostField = new JTextField();
		Bindings2.textBinding(hostField, configuration.hostProperty());

		JXTextField portField = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
		Bindings2.textBinding(portField, configuration.portProperty());

		JTextField usernameField = new JTextField();
		Bindings2.textBinding(usernameField, configuration.usernameProperty());

		JPasswordField passwordField = new JPasswordField();
		Bindings2.textBinding(passwordField, configuration.passwordProperty());
		
		WidthSize size = WidthSize.M;

		// Row order follows the field calls: label, URL, optional scheme, then host, port, user
		// and password.
		form = FormBuilder.create()
				.style(layout).container(this)
				.factory(Resources.getFactory())
				.field("EndpointForm.Labels.Label", labelField, size)
				.field("EndpointForm.Labels.Url", urlLabel, size);

		// With one scheme there is no choice to offer, so that row is left out; for example, two
		// schemes add a narrow combo row under the URL.
		if (binding.getSchemes().length > 1) {
			JComboBox<String> schemeBox = new JComboBox<>(new SelectableListModel<>(binding.getSchemes()));
			ComboBoxSupport.setLabelFunction(schemeBox, (s) -> Resources.getText("UriScheme." + s));
			Bindings2.comboParsedSelectionBinding(schemeBox, configuration.schemeProperty(), (s) -> s);
			form.field("EndpointForm.Labels.Scheme", schemeBox, WidthSize.S);
		}

		form
				.field("EndpointForm.Labels.Host", hostField, size)
				.field("EndpointForm.Labels.Port", portField, size)
				.field("EndpointForm.Labels.User", usernameField, size)
				.field("EndpointForm.Labels.Password", passwordField, size);

			// The hook must run before build() so that extra rows join the same layout.
			customizeLayout(form);

		form.build();
	}

	/**
	 * Empty by default; it is called from the constructor, so an override runs before the
	 * subclass's own field initializers.
	 */
	protected void customizeLayout(FormBuilder layout) { }
}
