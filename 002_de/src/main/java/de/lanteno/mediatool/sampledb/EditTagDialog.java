/*
 * A small dialog for entering or editing one tag as a name and value pair. Listeners on both text
 * fields copy the text into the key and value fields as it changes, turning empty text into null.
 * Enter in either field confirms the dialog. The result is the pair of those two fields, so a
 * field the user never edits keeps the value passed to the constructor.
 */
package de.lanteno.mediatool.sampledb;

import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;

import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class EditTagDialog extends BaseDialog {

	String key;
	String value;
	JTextField keyField;
	JTextField valueField;

	final SampleInfoDialog dialog;

	public EditTagDialog(SampleInfoDialog parent, String key, String value) {
		super(parent, getString("SampleDbInfoDialog.EditTagDialog.Title"));
		this.dialog = parent;
		this.key = key;
		this.value = value;
	}

	@Override
	protected void layoutContent(Container contentPanel) {
		contentPanel.setLayout(new MigLayout("fill"));
		contentPanel.add(
				UI.createFieldLabel(getString("SampleDbInfoDialog.EditTagDialog.Labels.Name")),
				UI.rightAlignedLabelConstraints());

		// A null key or value, as passed when adding a new tag, shows as an empty field.
		keyField = new JTextField(Strings.nullToEmpty(key));
		keyField.getDocument().addDocumentListener(new KeyFieldListener(this));

		ConfirmActionListener confirmListener = new ConfirmActionListener(this);
		keyField.addActionListener(confirmListener);
		contentPanel.add(keyField, "wmin 200, wrap");

		contentPanel.add(
				UI.createFieldLabel(
						getString("SampleDbInfoDialog.EditTagDialog.Labels.Value")),
				UI.rightAlignedLabelConstraints());
		valueField = new JTextField(Strings.nullToEmpty(value));
		contentPanel.add(valueField, "wmin 200, wrap");
		valueField.getDocument().addDocumentListener(new ValueFieldListener(this));
		valueField.addActionListener(confirmListener);
	}

	protected Pair<String, String> buildEntry() {
		return Pair.of(key, value);
	}

	@Override
	protected Object getResult() {
		return buildEntry();
	}
}
