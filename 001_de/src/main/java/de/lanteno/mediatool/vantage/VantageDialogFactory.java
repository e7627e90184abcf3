/*
 * Keeps the services shared by every Vantage dialog and hands out a new VantageDialogBuilder on
 * each create() call, so per-use values such as the owner and file source are set on a separate
 * builder each time.
 */
package de.lanteno.mediatool.vantage;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.telestream.VantageService;

import javax.inject.Inject;

public class VantageDialogFactory {
	private final VantageService workflowService;
	private final CustomConfigLoader assetRepository;
	private final IndexControl mediaFileCatalog;
	private final DescriptiveMetadataStore settings;
	private final SwingApplication resources;

	/**
	 * Takes the services by injection and keeps them for every builder it creates.
	 */
	@Inject
	public VantageDialogFactory(final VantageService workflowService,
															final CustomConfigLoader assetRepository,
															final DescriptiveMetadataStore settings,
															final IndexControl mediaFileCatalog,
															final SwingApplication resources) {

		this.workflowService = workflowService;
		this.assetRepository = assetRepository;
		this.settings = settings;
		this.mediaFileCatalog = mediaFileCatalog;
		this.resources = resources;
	}

	/**
	 * Passes itself and all five services, in the builder's parameter order, to a fresh builder.
	 */
	public VantageDialogBuilder create() {
		return new VantageDialogBuilder(this, workflowService, assetRepository, settings,
			mediaFileCatalog, resources);
	}

}
