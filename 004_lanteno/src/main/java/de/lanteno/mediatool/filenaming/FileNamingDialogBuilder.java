/*
 * Collects the inputs for a FileNamingDialogPresenter and FileNamingDialogView pair: three
 * collaborators fixed at construction and two values set afterwards through chained setters.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mvp.MvpBuilder;
import de.lanteno.mvp.Provided;

import java.util.Set;

import javafx.beans.property.Property;

public class FileNamingDialogBuilder extends MvpBuilder<FileNamingDialogPresenter, FileNamingDialogView> {

	private final @Provided FileNamingDialogState dialogState;
	private final @Provided VariableRegistry appContext;
	private final @Provided CustomConfigLoader mediaLibrary;
	private @Provided Set<ItemKind> allowedModes;
	/**
	 * Not final, unlike the constructor fields, so it stays null until setDialogResult is called.
	 */
	private @Provided Property<NamingPreset> dialogResult;

	/**
	 * Package-private; FileNamingDialogProvider is the caller shown, passing its injected state,
	 * registry and config loader in this order.
	 */
	FileNamingDialogBuilder(FileNamingDialogState dialogState, VariableRegistry appContext,
			CustomConfigLoader mediaLibrary) {
		super(FileNamingDialogPresenter.class, FileNamingDialogView.class);
		this.dialogState = dialogState;
		this.appContext = appContext;
		this.mediaLibrary = mediaLibrary;
	}

	public Set<ItemKind> getAllowedModes() {
		return allowedModes;
	}

	/**
	 * Returns this so calls chain, e.g. setAllowedModes(kinds).setDialogResult(result) in one
	 * expression.
	 */
	public FileNamingDialogBuilder setAllowedModes(Set<ItemKind> allowedModes) {
		this.allowedModes = allowedModes;
		return this;
	}

	public Property<NamingPreset> getDialogResult() {
		return dialogResult;
	}

	public FileNamingDialogBuilder setDialogResult(Property<NamingPreset> dialogResult) {
		this.dialogResult = dialogResult;
		return this;
	}

	public FileNamingDialogState getDialogState() {
		return dialogState;
	}

	public VariableRegistry getAppContext() {
		return appContext;
	}

	public CustomConfigLoader getMediaLibrary() {
		return mediaLibrary;
	}

}
