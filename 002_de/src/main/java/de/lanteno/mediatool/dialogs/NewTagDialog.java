/*
 * Prompts for a new tag name and returns it as a CacheKey. Every edit to the name field runs
 * defaultFlags through NewTagDocumentListener. defaultFlags rejects an empty name or one the store
 * already finds, shows the matching message, and sets both nameValid and the OK button. Enter in
 * the field confirms only while nameValid holds.
 */
package de.lanteno.mediatool.dialogs;

import com.google.common.base.Strings;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog for entering the name of a new tag.
 *
 */
public class NewTagDialog extends BaseDialog
{
	private static final int ZERO = 0;
	private final MetadataStore tags;
	private JTextField nameField;
	/**
	 * Mirrors the OK button's enabled state, so the Enter handler can follow the same rule.
	 */
	private boolean nameValid;

	public NewTagDialog(final MetadataStore tagService, final Window owner, final String title)
	{
		super(owner, title, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.SHORT_MESSAGE);
		tags = tagService;
	}

	@Override
	protected void layoutContent(final Container content)
	{
		content.setLayout(new MigLayout(new LC().debug(ZERO)));
		content.add(UI.createFieldLabel(Resources.getString("NewTagDialog.Labels.Name")), UI.rightAlignedLabelConstraints());
		nameField = new JTextField(20);
		content.add(nameField, new CC().wrap());
		nameField.getDocument().addDocumentListener(new NewTagDocumentListener(this));
		nameField.addActionListener(e -> {if (nameValid) onOk();});
		// Runs once at layout so the empty field starts with OK disabled and the name-required
		// message shown.
		defaultFlags();
		setSize(400, 300);
	}

	/**
	 * Validates the entered name and updates message and OK button.
	 */
	final void defaultFlags()
	{
		final String name = nameField.getText();
		clearMessage();
		nameValid = true;
		// Only null or zero length counts as empty, so a name made of spaces passes this check.
		if (Strings.isNullOrEmpty(name))
		{
			nameValid = false;
			setMessage(Resources.getString("NewTagDialog.Messages.TagNameRequired"));
		}
		else if (null != tags.findTag(name))
		{
			nameValid = false;
			setMessage(Resources.getString("NewTagDialog.Messages.AlreadyExists"));
		}
		setOkEnabled(nameValid);
	}

	/**
	 * @return a new tag
	 */
	protected CacheKey buildTag()
	{
		// The raw field text is used, without trimming, exactly as validated.
		return new CacheKey(nameField.getText());
	}
	
	@Override
	protected Object getResult()
	{
		return buildTag();
	}
}
