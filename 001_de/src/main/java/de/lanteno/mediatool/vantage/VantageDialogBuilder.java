/*
 * Gathers everything a ComponentProvider needs to create a VantageDialog2 model and a
 * VantageDialog view, in fields marked @InjectedField. The services come from the factory's
 * constructor call and stay final. The file source and owner window are set afterwards through
 * chainable setters and stay null until then.
 */
package de.lanteno.mediatool.vantage;

import java.awt.Window;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class VantageDialogBuilder extends ComponentProvider<VantageDialog2, VantageDialog> {
	@InjectedField
	private Sequence<RegularFile> fileSource;
	@InjectedField
	private final VantageService workflowService;
	@InjectedField
	private final CustomConfigLoader assetRepository;
	@InjectedField
	private final DescriptiveMetadataStore settings;
	@InjectedField
	private final IndexControl mediaFileCatalog;
	@InjectedField
	private Window owner;
	@InjectedField
	private final SwingApplication resources;
	/**
	 * The factory that created this builder.
	 */
	final VantageDialogFactory factory;

	public VantageDialogBuilder(final VantageDialogFactory factory,
															final VantageService workflowService, final CustomConfigLoader assetRepository,
															final DescriptiveMetadataStore settings,
															final IndexControl mediaFileCatalog,
															final SwingApplication resources) {
		// Gives the superclass the model and view classes it provides.
		super(VantageDialog2.class, VantageDialog.class);
		this.factory = factory;
		this.workflowService = workflowService;
		this.assetRepository = assetRepository;
		this.settings = settings;
		this.mediaFileCatalog = mediaFileCatalog;
		this.resources = resources;
	}

	/**
	 * Returns this for chaining; the value is stored as given.
	 */
	public VantageDialogBuilder setFileSource(final Sequence<RegularFile> fileSource) {
		this.fileSource = fileSource;
		return this;
	}

	public VantageDialogBuilder setOwner(final Window owner) {
		this.owner = owner;
		return this;
	}

}
