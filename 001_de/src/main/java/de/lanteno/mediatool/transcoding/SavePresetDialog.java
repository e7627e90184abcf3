/*
 * Dialog that asks for a name under which the owner's working preset is saved as a new custom
 * preset. buildContent proposes a free name derived from the saved preset's name, and
 * PresetNameListener keeps presetName and the OK button in step with edits. onOk then names the
 * preset, marks it always added, gives it a new id, saves it through the preset manager, and lets
 * the owner advance and refresh its title.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.util.UUID;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
class SavePresetDialog extends ButtonDialog<Void> {
	final TranscodingDialog owner;

	/**
	 * Holds the name onOk will use; it is set when the content is built and afterwards only to
	 * names no stored preset has.
	 */
	String presetName;

	SavePresetDialog(TranscodingDialog o, Window owner, String title, ButtonType... buttonTypes) {
		super(owner, title, buttonTypes);
		this.owner = o;
	}

	@Override
	protected void buildContent(Container content) {

		content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

		CC presetNameLabelCC = UI.rightAlignConstraints().span(2);
		content.add(UI.createFieldLabel(
				Resources.getString("TranscodingDialog.SavePresetDialog.Labels.PresetName")),
				presetNameLabelCC);

		String preferredName = owner.savedPreset.getName();

		// Suggest a name that no stored preset uses yet
		presetName = LineSeparators.makeUnique(preferredName,
				(name) -> owner.presetManager.getPreset(name) == null);
		final JTextField field = new JTextField(presetName);
		// Selecting the proposed name lets the first keystroke replace it.
		field.selectAll();
		field.getDocument().addDocumentListener(new PresetNameListener(this, field));
		content.add(field, new CC().span().growX());

	}

	@Override
	protected void onOk() {
		owner.workingPreset.setName(presetName);
		owner.workingPreset.setAlwaysAdded(true);
		// A fresh id gives the new preset its own file; the working preset keeps it for a later Save.
		owner.workingPreset.setId(UUID.randomUUID().toString());
		owner.presetManager.savePreset(owner.workingPreset,
				false);
		owner.advancePreset();
		owner.refreshTitle();
		super.onOk();
	}
}
