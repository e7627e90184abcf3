/*
 * Edits descriptive metadata of several assets at once. The constructor builds a model from the
 * selection, seeds the pending update with the tags the items share, and creates one option per
 * field holding the model's value. createContent lays the options out, leaving out some fields for
 * images-only selections or when there is no camera field, and adds the tag option. Options call
 * refreshApplyState whenever their choice changes. onApply hands the work to an EditWorker with a
 * progress dialog and completes the dialog's apply once the worker is done.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.app.ui.ActionRegistry;
import de.lanteno.app.ui.MediaSelection;
import de.lanteno.core.Asset;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.tags.editor.TagPlacer;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows editing some metadata fields of multiple items.
 * <p />
 * Individual options can either be {@link EditChoice#KEEP}d or {@link EditChoice#CHANGE}d.
 * 
 */
public class EditMultipleDialog extends ButtonDialog<Void> {
	
	/**
	 * The selection being edited; EditWorker iterates it directly.
	 */
	final MediaSelection<Asset> items;

	/**
	 * Supplies the initial field values and decides which fields are shown.
	 */
	private final EditModel model;

	/**
	 * Session into which EditWorker pushes each updated clip.
	 */
	final MediaSession provider;

	SingleLineEditOption titleOption;

	SingleLineEditOption angleOption;

	SingleLineEditOption sceneOption;

	SingleLineEditOption shotOption;

	SingleLineEditOption takeOption;

	SingleLineEditOption reelOption;

	SingleLineEditOption cameraOption;

	DescriptionField descriptionOption;

	RatingOptionField ratingOption;
	
	TagOptionField tagsOption;
	
	/**
	 * Passed by EditWorker to MetadataWriter when writing each asset.
	 */
	Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	private final ActionRegistry owner;

	/**
	 * Volume context that EditWorker passes to MetadataWriter.
	 */
	final VolumeService context;
	
	/**
	 * Contains all changes that were collected during the various editor panes.
	 */
	DescriptiveMetaData metadataUpdate = new DescriptiveMetaData();

    /**
     * tagsOption is not created here but in createContent, so refreshApplyState and the worker
     * both depend on createContent having run first.
     */
    public EditMultipleDialog(Window window, ActionRegistry owner, MediaSelection<Asset> items, VolumeService context, MediaSession provider) {
		super(window, Resources.getString("EditMultipleDialog.Title"));
        
		this.owner = owner;
		this.items = items;
		this.context = context;
		this.provider = provider;

		model = new EditModel(items);
		
		// transfer the model's tags
		for (Tag t : model.getCommonTags()) {
			// Shared tags seed the pending update, so the tag option starts with them and the
			// worker writes them back along with any additions.
			metadataUpdate.addTags(t);
		}

		titleOption = new SingleLineEditOption(this, "DescriptiveMetaData.Title", model.getTitle());
		sceneOption = new SingleLineEditOption(this, "DescriptiveMetaData.Scene", model.getScene());
		shotOption = new SingleLineEditOption(this, "DescriptiveMetaData.Shot", model.getShot());
		takeOption = new SingleLineEditOption(this, "DescriptiveMetaData.Take", model.getTake());
		angleOption = new SingleLineEditOption(this, "DescriptiveMetaData.Angle", model.getAngle());
		cameraOption = new SingleLineEditOption(this, "DescriptiveMetaData.Camera", model.getCamera());
		reelOption = new SingleLineEditOption(this, "DescriptiveMetaData.Reel", model.getReel());
		descriptionOption = new DescriptionField(this, "DescriptiveMetaData.Description", model.getDescription());
		ratingOption = new RatingOptionField(this, "DescriptiveMetaData.Rating", model.getRating());
	}

	/**
	 * Layouts the dialog's content into the content pane.
	 */
	@Override
	protected void createContent(Container contentPane) {

		contentPane.setLayout(new MigLayout());

		titleOption.layoutInto(contentPane);
		descriptionOption.layoutInto(contentPane);
		ratingOption.layoutInto(contentPane);
		
		// The reel, scene, shot, take and angle options are still created for images-only
		// selections, and refreshApplyState and the worker still read their choices.
		if (!model.isImagesOnly()) {
			reelOption.layoutInto(contentPane);
			sceneOption.layoutInto(contentPane);
			shotOption.layoutInto(contentPane);
			takeOption.layoutInto(contentPane);
			angleOption.layoutInto(contentPane);
		}

		if (model.hasCameraField()) {
			cameraOption.layoutInto(contentPane);
		}

		// The placer works on metadataUpdate, so tag edits land in the same pending update the
		// worker later reads.
		TagPlacer tagPlacer = new TagPlacer(metadataUpdate, provider);
		tagPlacer.initialize();
		
		// Copying into a LinkedHashSet keeps the tags in their existing order.
		tagsOption = new TagOptionField(this, "DescriptiveMetaData.Tags", new LinkedHashSet<>(metadataUpdate.getTags()), tagPlacer);
		tagsOption.layoutInto(contentPane);
		
		// The initial apply state is set only here, once every option including tagsOption exists.
		refreshApplyState();
	}

	/**
	 * Enables the apply button when at least one change is pending and disables it otherwise.
	 */
	final void refreshApplyState() {
		// Apply is enabled if any one option is not KEEP, and disabled when all are KEEP.
		setApplyEnabled((titleOption.getChoice() != EditChoice.KEEP) ||
			(descriptionOption.getChoice() != EditChoice.KEEP) ||
			(ratingOption.getChoice() != EditChoice.KEEP) ||
			(sceneOption.getChoice() != EditChoice.KEEP) ||
			(shotOption.getChoice() != EditChoice.KEEP) ||
			(takeOption.getChoice() != EditChoice.KEEP) ||
			(angleOption.getChoice() != EditChoice.KEEP) ||
			(cameraOption.getChoice() != EditChoice.KEEP) ||
			(reelOption.getChoice() != EditChoice.KEEP) ||
			(tagsOption.getChoice() != EditChoice.KEEP));
	}
	
	/**
	 * Applies all the selected changes to the media items' clips.
	 */
	@Override
	protected void onApply() {
		// The maximum equals the selection size because the worker publishes one asset per item.
		final ProgressDialog updateDialog = new ProgressDialog(this, Resources.getString("EditMultipleDialog.ProgressMonitor.UpdatingItems"));
		updateDialog.setMaximum(items.size());
		SwingWorker<Void, Asset> applyWorker = new EditWorker(this, updateDialog);
		applyWorker.addPropertyChangeListener(evt -> {
			// Only the transition to DONE is handled; other property changes, such as progress,
			// are ignored.
			if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) {
				return;
			}
			try {
				// The worker has finished here, so get() returns without waiting.
				applyWorker.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				// An exception thrown inside the worker arrives wrapped in ExecutionException and
				// is passed to ErrorReporter together with the action registry and this dialog.
				ErrorReporter.report(this.owner, this, e);
			} finally {
				// Runs on every path, including a reported failure.
				super.onApply();
			}
		});
		// onApply returns immediately; the dialog's own apply completion happens later, in the
		// listener above.
		applyWorker.execute();
	}
}
