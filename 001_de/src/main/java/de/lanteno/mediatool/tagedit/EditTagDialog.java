/*
 * Small dialog for entering one tag as a name and a value. As the user types, document listeners
 * copy each field's text into tagName and tagValue, and empty text becomes null. Pressing Enter in
 * either field confirms the dialog. The dialog's result is a fresh pair built from those two
 * fields when it is asked for.
 */
package de.lanteno.mediatool.tagedit;

import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;

import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class EditTagDialog extends ButtonDialog
{
  /**
   * These start with the constructor arguments and are then kept in step with the text fields by
   * the listeners.
   */
  String tagName;
  String tagValue;
  JTextField nameField;
  JTextField valueField;
  final SampleInfoDialog dialog;

  public EditTagDialog(SampleInfoDialog dialog, String tagName, String tagValue)
  {
    super(dialog, Resources.getText("SampleDbInfoDialog.EditTagDialog.Title"));
    this.dialog = dialog;
    this.tagName = tagName;
    this.tagValue = tagValue;
  }

  protected void buildContent(Container panel)
  {
    panel.setLayout(new MigLayout("fill"));
    panel.add(UI.createFieldLabel(Resources.getText("SampleDbInfoDialog.EditTagDialog.Labels.Name")), UI.rightAlignedLabelConstraints());
    // A null starting name is shown as an empty field.
    this.nameField = new JTextField(Strings.nullToEmpty(this.tagName));
    // The listener is added after the text has been set, so the start value is not run through
    // emptyToNull; an empty starting string stays empty until the user edits.
    this.nameField.getDocument().addDocumentListener(new NameFieldListener(this));
    // One listener serves both fields, so Enter in either one confirms.
    DialogActionListener actionListener = new DialogActionListener(this);
    this.nameField.addActionListener(actionListener);

    panel.add(this.nameField, "wmin 200, wrap");
    panel.add(UI.createFieldLabel(Resources.getText("SampleDbInfoDialog.EditTagDialog.Labels.Value")), UI.rightAlignedLabelConstraints());
    this.valueField = new JTextField(Strings.nullToEmpty(this.tagValue));
    panel.add(this.valueField, "wmin 200, wrap");
    this.valueField.getDocument().addDocumentListener(new ValueFieldListener(this));
    this.valueField.addActionListener(actionListener);
  }

  protected Pair<String, String> getTag()
  {
    return Pair.of(this.tagName, this.tagValue);
  }

  protected Object resultValue()
  {
    return getTag();
  }
}
