/*
 * Collects the values a FileNamingModel needs before the provider builds it together with an
 * OutputDirectorySelector. Each @InjectedField holds one of them, matching in type the parameters
 * of the model's constructor. The loader comes in through the constructor, and the rest come
 * through setters that return this so calls can be chained.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.property.StringProperty;

public class FileNamingBuilder extends ComponentProvider<FileNamingModel, OutputDirectorySelector>{

	@InjectedField
	private final CustomConfigLoader components;
	@InjectedField
	private List<SourceItem> directories;
	@InjectedField
	private Supplier<DialogResult> resultSupplier;

	@InjectedField
	private RecentPolicy policy;
	@InjectedField
	private StringProperty pathProperty;

	/**
	 * Package-private; FileNamingFactory calls it with its own injected loader.
	 */
	FileNamingBuilder(CustomConfigLoader components) {
		super(FileNamingModel.class, OutputDirectorySelector.class);
		this.components = components;
	}
	
	public FileNamingBuilder setDirectories(List<SourceItem> directories) {
		this.directories = directories;
		return this;
	}
	
	public FileNamingBuilder setResultSupplier(Supplier<DialogResult> resultSupplier) {
		this.resultSupplier = resultSupplier;
		return this;
	}

	public FileNamingBuilder setPolicy(RecentPolicy policy) {
		this.policy = policy;
		return this;
	}

	public FileNamingBuilder setPathProperty(StringProperty pathProperty) {
		this.pathProperty = pathProperty;
		return this;
	}
}
