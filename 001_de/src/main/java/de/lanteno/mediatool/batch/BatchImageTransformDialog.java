/*
 * Batch variant of the image save dialog in which OK does not finish at once. Instead it starts a
 * BatchTransformWorker over the selected items, using the settings read from the controls. The
 * worker calls runBaseOk when it ends, so the base dialog's OK handling runs only after every file
 * has been processed, skipped by cancelling, or the run has failed.
 */
package de.lanteno.mediatool.batch;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.mediatool.variables.VariableContext;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchImageTransformDialog extends ImageSaveDialog {
	final Logger log = LoggerFactory.getLogger(getClass().getName());
	final SwingApplication errorReporter;
	final IndexControl resourceManager;
	final Renamer filenameGenerator;

	public BatchImageTransformDialog(SwingApplication errorReporter, final Window parent, 
			CustomConfigLoader latestCustomConfigHolder, IndexControl resourceManager,
			Renamer filenameGenerator, PreviewComponents pickerFactory,
			final List<SourceItem> selection, Set<Resolution> inputResolutions
			) {
		// Both variable contexts go to the base class, which builds the destination naming
		// settings from them.
		super(parent, Resources.getText("BatchImageTransformDialog.Title"),
				Resources.getText("BatchImageTransformDialog.Buttons.OK"), latestCustomConfigHolder, pickerFactory,
				ImmutableSet.of(VariableContext.BATCH_IMAGE_TRANSFORM, VariableContext.IMAGE), selection, inputResolutions);
		this.errorReporter = errorReporter;
		this.resourceManager = resourceManager;
		this.filenameGenerator = filenameGenerator;
	}

	@Override
	protected void onOk() {
		log.debug("ok pressed");
		StillFrameExportSettings settings = controls.buildSettings();
		// Counted up front so the worker can set the progress maximum.
		int totalCount = Iterables.size(selectedItems);
		log.debug("starting with {} items, settings {}", totalCount, settings);
		new BatchTransformWorker(this, totalCount, settings).execute();
	}

	/**
	 * Lets the worker run the base onOk, which this class overrides to start the batch.
	 */
	void runBaseOk() {
		super.onOk();
	}
}
