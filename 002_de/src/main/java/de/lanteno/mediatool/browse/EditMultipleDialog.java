/*
 * Dialog that edits descriptive metadata of several files at once. It seeds its fields from the
 * attributes common to the selection and shows some fields only for non-image or video-only
 * selections. Tags are edited through a MetaDataRelay shared with a tagging panel. OK is enabled
 * only while some field is set to something other than KEEP, and pressing it runs a
 * MetaDataSaveWorker with a progress dialog.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ratingtagging.TaggingPanel;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.BaseDialog;

import java.awt.Container;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditMultipleDialog extends BaseDialog<Void> {

    final Selection<RegularFile> items;
    /**
     * Computed once from the selection in the constructor; every field's initial value comes from
     * it.
     */
    private final CommonMediaAttributes metaData;

    private final MetadataStore library;

    TextInputField titleField;
    TextInputField angleField;
    TextInputField sceneField;
    TextInputField shotField;
    TextInputField takeField;
    TextInputField reelField;
    TextInputField cameraField;
    TextAreaEditField descriptionField;

    RatingField ratingField;
    TagListField tagsField;

    Logger log = LoggerFactory.getLogger(getClass().getName());

    private final SwingApplication context;
    final MediaManager mediaMonitor;
    /**
     * Holds the working tag set: it starts with the common tags and is edited by the tagging panel
     * built in layoutContent.
     */
    MediaItem metaDataListener = new MetaDataRelay(this);

    public EditMultipleDialog(Window parent, SwingApplication context, Selection<RegularFile> items, MediaManager mediaMonitor,
            MetadataStore library) {
        super(parent, Resources.getString("EditMultipleDialog.Title"));
        this.context = context;
        this.items = items;
        this.mediaMonitor = mediaMonitor;
        this.library = library;
        // Must be built before the loop below and the field constructors, which all read it.
        this.metaData = new CommonMediaAttributes(items);

        for (CacheKey tag : metaData.getTags()) {
            metaDataListener.addTag(tag);
        }

        this.titleField = new TextInputField(this, "DescriptiveMetaData.Title", metaData.getTitle());
        this.sceneField = new TextInputField(this, "DescriptiveMetaData.Scene", metaData.getContainer());
        this.shotField = new TextInputField(this, "DescriptiveMetaData.Shot", metaData.getWidth());
        this.takeField = new TextInputField(this, "DescriptiveMetaData.Take", metaData.getHeight());
        this.angleField = new TextInputField(this, "DescriptiveMetaData.Angle", metaData.getBitrate());
        this.cameraField = new TextInputField(this, "DescriptiveMetaData.Camera", metaData.getDuration());
        this.reelField = new TextInputField(this, "DescriptiveMetaData.Reel", metaData.getCodec());
        this.descriptionField = new TextAreaEditField(this, "DescriptiveMetaData.Description", metaData.getArtist());
        this.ratingField = new RatingField(this, "DescriptiveMetaData.Rating", metaData.getRating());
    }

    @Override protected void layoutContent(Container contentPane) {
        contentPane.setLayout(new MigLayout());

        titleField.addTo(contentPane);
        descriptionField.addTo(contentPane);
        ratingField.addTo(contentPane);

        // Reel, scene, shot and take are only added when getImage reports false; the fields exist
        // either way.
        if (!metaData.getImage()) {
            reelField.addTo(contentPane);
            sceneField.addTo(contentPane);
            shotField.addTo(contentPane);
            takeField.addTo(contentPane);
        }

        if (metaData.isVideoOnly()) {
            angleField.addTo(contentPane);
            cameraField.addTo(contentPane);
        }


        // The tagging panel edits the same relay that was seeded with the common tags.
        TaggingPanel helper = new TaggingPanel(metaDataListener, library);
        helper.build();
        // Takes an ordered copy of the relay's tags at layout time, keeping the relay's iteration
        // order; tagsField stays null until this line runs.
        tagsField = new TagListField(this, "DescriptiveMetaData.Tags", new LinkedHashSet<>(metaDataListener.getTags()), helper);
        tagsField.addTo(contentPane);
        contentPane.add(helper.getTagAsLabel(), "skip 2, gapbefore 25, split");
        contentPane.add(helper.getTagComboBox(), "wmin 100");
        contentPane.add(helper.getRemoveButton(), "wrap");
        // Called only after tagsField exists, because updateOkButton reads every field, including
        // tagsField.
        updateOkButton();
    }

    /**
     * OK is enabled if at least one field, shown or not, has an option other than KEEP; with all
     * of them at KEEP there is nothing to apply.
     */
    protected void updateOkButton() {
        setOkEnabled(
                titleField.getSelectedOption() != EditOption.KEEP ||
                descriptionField.getSelectedOption() != EditOption.KEEP ||
                ratingField.getSelectedOption() != EditOption.KEEP ||

                sceneField.getSelectedOption() != EditOption.KEEP ||
                shotField.getSelectedOption() != EditOption.KEEP ||
                takeField.getSelectedOption() != EditOption.KEEP ||
                angleField.getSelectedOption() != EditOption.KEEP ||
                cameraField.getSelectedOption() != EditOption.KEEP ||
                reelField.getSelectedOption() != EditOption.KEEP ||
                tagsField.getSelectedOption() != EditOption.KEEP
        );
    }

    @Override
    protected void onOk() {
        ProgressDialog progress = new ProgressDialog(this, Resources.getString("EditMultipleDialog.ProgressMonitor.UpdatingItems"));
        // One progress step per selected file.
        progress.setTotal(items.size());

        SwingWorker pc = new MetaDataSaveWorker(this, progress);
        pc.addPropertyChangeListener(evt -> {
            // Ignores every property change except the state becoming DONE, so the body runs once.
            if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) {
                return;
            }
            try {
                // The worker has finished here, so get() returns without waiting.
                pc.get();
            }
            catch (InterruptedException e) {
                // Interruption is only printed; the finally block still runs.
                e.printStackTrace();
            }
            catch (ExecutionException e) {
                // The failure is shown over this dialog; the return still runs the finally block,
                // so super.onOk runs on failure as well.
                ErrorDialogs.showError(context, this, e);
                return;
            } finally {
                super.onOk();
            }
        });
        // The worker runs in the background; onOk returns right away, and the dialog's base OK
        // handling happens later in the listener.
        pc.execute();

    }
}
