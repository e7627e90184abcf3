/*
 * A fluent builder for OptionDialog: each setter stores one value and returns the builder, and
 * build passes all values to the constructor. An option that is never set stays null, so its
 * button is left out.
 */
package de.lanteno.mediatool;

import javax.swing.Icon;

class OptionDialogBuilder {
	
	private String title;
	private Icon icon;
	private String headline;
	private String message;
	private DialogOption okOption;
	private DialogOption cancelOption;
	
	public OptionDialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public OptionDialogBuilder setIcon(Icon icon) {
		this.icon = icon;
		return this;
	}
	
	public OptionDialogBuilder setHeadline(String headline) {
		this.headline = headline;
		return this;
	}
	
	public OptionDialogBuilder setMessage(String message) {
		this.message = message;
		return this;	
	}
	
	/**
	 * Each call replaces the earlier option; DialogOption rejects null actions right here, not at
	 * build time.
	 */
	public OptionDialogBuilder setOkOption(String label, String tooltip, CleanupAction... options) {
		this.okOption = new DialogOption(label, tooltip, options);
		return this;
	}
	
	public OptionDialogBuilder setCancelOption(String label, String tooltip, CleanupAction... options) {
		this.cancelOption = new DialogOption(label, tooltip, options);
		return this;
	}
	
	public OptionDialog build() {
		// The message becomes the dialog's HTML body, and the headline becomes its bold header.
		return new OptionDialog(this.title, this.icon, this.headline, this.message, this.okOption, this.cancelOption);
	}
}
