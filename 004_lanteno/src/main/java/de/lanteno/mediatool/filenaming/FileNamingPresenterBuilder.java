/*
 * Gathers the values FileNamingPresenter's constructor takes and pairs that presenter with the
 * FileNamingForm view class. Five collaborators come from FileNamingPresenterProvider at
 * construction and stay fixed. The file list, settings, dialog model and result supplier are set
 * afterwards through setters that return this. Their types match the presenter's parameters: the
 * entries it maps, the settings it watches, the model whose OK button it toggles and the supplier
 * it checks on close.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.MediaEntry;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lookup.ItemLookup;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mvp.MvpBuilder;
import de.lanteno.mvp.Provided;
import de.lanteno.swing.dialog.DialogModel;
import de.lanteno.swing.dialog.DialogResult;

import java.util.List;
import java.util.function.Supplier;

public class FileNamingPresenterBuilder extends MvpBuilder<FileNamingPresenter, FileNamingForm> {

	private final @Provided FileNamingDialogProvider dialogProvider;
	private final @Provided VariableRegistry appContext;
	private final @Provided FileNameEvaluator fileNamingStore;
	private @Provided List<MediaEntry> files;
	private @Provided FileNamingSettings settings;
	private @Provided DialogModel dialogModel;
	private @Provided Supplier<DialogResult> dialogResultSupplier;
	private final @Provided CustomConfigLoader mediaLibrary;
	private final @Provided ItemLookup mediaSource;

	/**
	 * Package-private; FileNamingPresenterProvider is the caller shown, passing its injected
	 * fields in this order.
	 */
	FileNamingPresenterBuilder(FileNamingDialogProvider dialogProvider, VariableRegistry appContext, FileNameEvaluator fileNamingStore, CustomConfigLoader mediaLibrary, ItemLookup mediaSource) {
		super(FileNamingPresenter.class, FileNamingForm.class);
		this.dialogProvider = dialogProvider;
		this.appContext = appContext;
		this.fileNamingStore = fileNamingStore;
		this.mediaLibrary = mediaLibrary;
		this.mediaSource = mediaSource;
	}

	public List<MediaEntry> getFiles() {
		return files;
	}

	/**
	 * Returns this, so setFiles(files).setSettings(settings).setDialogModel(model) works as one
	 * expression.
	 */
	public FileNamingPresenterBuilder setFiles(List<MediaEntry> files) {
		this.files = files;
		return this;
	}

	public FileNamingSettings getSettings() {
		return settings;
	}

	public FileNamingPresenterBuilder setSettings(FileNamingSettings settings) {
		this.settings = settings;
		return this;
	}

	public DialogModel getDialogModel() {
		return dialogModel;
	}

	public FileNamingPresenterBuilder setDialogModel(DialogModel dialogModel) {
		this.dialogModel = dialogModel;
		return this;
	}

	public Supplier<DialogResult> getDialogResultSupplier() {
		return dialogResultSupplier;
	}

	public FileNamingPresenterBuilder setDialogResultSupplier(Supplier<DialogResult> dialogResultSupplier) {
		this.dialogResultSupplier = dialogResultSupplier;
		return this;
	}

	public FileNameEvaluator getFileNamingStore() {
		return fileNamingStore;
	}

	public FileNamingDialogProvider getDialogProvider() {
		return dialogProvider;
	}

	public VariableRegistry getAppContext() {
		return appContext;
	}

	public CustomConfigLoader getMediaLibrary() {
		return mediaLibrary;
	}

	public ItemLookup getMediaSource() {
		return mediaSource;
	}

}
