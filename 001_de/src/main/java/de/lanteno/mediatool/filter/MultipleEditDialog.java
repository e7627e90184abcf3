/*
 * Dialog that edits the descriptive metadata of several files at once. The constructor reduces the
 * files to their common values and seeds one editor per field with them. buildContent lays out
 * only the rows that fit the mix of media kinds and creates the tags row, and updateOkEnabled
 * allows OK as soon as any row leaves KEEP. On OK a MultipleEditWorker writes the chosen fields to
 * every file in the background while a progress dialog counts the files, and the dialog closes
 * once the worker is done. The items, editors, store, index control, tag set and logger are
 * package-visible because the worker reads them.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ui.metadata.TagEditor;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleEditDialog extends ButtonDialog<Void> {

    final Sequence<RegularFile> items;
    private final CommonValues values;

    final DescriptiveMetadataStore metadataStore;

    TextFieldEditor title;

    TextFieldEditor angle;
    TextFieldEditor scene;
    TextFieldEditor shot;
    TextFieldEditor take;
    TextFieldEditor reel;
    TextFieldEditor camera;
    MultilineFieldEditor description;
    RatingEditor rating;

    TagsEditor tags;

    Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final SwingApplication app;

    final IndexControl indexControl;

    /**
     * Shared tag working set: it is seeded with the tags common to all files, handed to the
     * TagEditor built in buildContent, and read by the worker as the tags to apply.
     */
    DescriptiveMetaData tagChanges = new DescriptiveMetaData();


    public MultipleEditDialog(Window w,
                              SwingApplication app,
                              Sequence<RegularFile> items,
                              IndexControl indexControl,
                              DescriptiveMetadataStore metadataStore) {
        super(w, Resources.getText("EditMultipleDialog.Title"));

        this.app = app;
        this.items = items;
        this.indexControl = indexControl;
        this.metadataStore = metadataStore;

        this.values = new CommonValues(items);

        // When the files' tags differ, CommonValues returns an empty set, so the working set
        // starts out empty.
        for (MediaItemId id : values.getTags()) {
            tagChanges.addAll(id);
        }

        title = new TextFieldEditor(this, "DescriptiveMetaData.Title",
                                    values.getTitle());

        scene = new TextFieldEditor(this, "DescriptiveMetaData.Scene",
                                    values.getScene());

        shot = new TextFieldEditor(this, "DescriptiveMetaData.Shot",
                                   values.getShot());

        take = new TextFieldEditor(this, "DescriptiveMetaData.Take",
                                   values.getTake());

        angle = new TextFieldEditor(this, "DescriptiveMetaData.Angle",
                                    values.getAngle());

        camera = new TextFieldEditor(this, "DescriptiveMetaData.Camera",
                                     values.getCamera());

        reel = new TextFieldEditor(this, "DescriptiveMetaData.Reel",
                                   values.getReel());

        description = new MultilineFieldEditor(this, "DescriptiveMetaData.Description",
                                               values.getDescription());

        rating = new RatingEditor(this, "DescriptiveMetaData.Rating",
                                  values.getRating());
    }

    @Override
    protected void buildContent(Container c) {
        c.setLayout(new MigLayout());

        title.addTo(c);
        description.addTo(c);
        rating.addTo(c);

        // Reel, scene, shot and take are offered only when no image is among the files, and angle
        // and camera only when there is video with neither audio nor images. Rows that are not
        // added keep their initial option, which still feeds updateOkEnabled and the worker.
        if (!values.hasImage()) {
            reel.addTo(c);
            scene.addTo(c);
            shot.addTo(c);
            take.addTo(c);
        }

        if (values.isVideoOnly()) {
            angle.addTo(c);
            camera.addTo(c);
        }

        TagEditor tagEditor = new TagEditor(tagChanges, metadataStore);
        tagEditor.buildUi();

        // The original set is a copy, so it stays fixed while the working set changes and
        // onTagsChanged can compare against it.
        tags = new TagsEditor(this, "DescriptiveMetaData.Tags",
                              new LinkedHashSet<>(tagChanges.getItems()), tagEditor);
        tags.addTo(c);

        // This runs only once the tags row exists, because updateOkEnabled dereferences tags,
        // which is null before this point.
        updateOkEnabled();
    }

    final void updateOkEnabled() {
        // OK is enabled when at least one of the ten rows has an option other than KEEP.
        setOkEnabled(title.option() != EditOption.KEEP ||
          description.option() != EditOption.KEEP ||
          rating.option() != EditOption.KEEP ||
          scene.option() != EditOption.KEEP ||
          shot.option() != EditOption.KEEP ||
          take.option() != EditOption.KEEP ||
          angle.option() != EditOption.KEEP ||
          camera.option() != EditOption.KEEP ||
          reel.option() != EditOption.KEEP ||
          tags.option() != EditOption.KEEP
          );
    }

    @Override
    protected void onOk() {
        ProgressDialog progressDialog = new ProgressDialog(
                this, Resources.getText("EditMultipleDialog.ProgressMonitor.UpdatingItems"));
        // There is one progress step per file, matching the count of saved files that the worker
        // reports.
        progressDialog.setMaximum(items.size());
        final SwingWorker w = new MultipleEditWorker(this, progressDialog);
        w.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the transition to DONE matters; progress events and the earlier STARTED
                // transition are ignored.
                if (!"state".equals(evt.getPropertyName())
                        || evt.getNewValue() != SwingWorker.StateValue.DONE) {
                    return;
                }
                try {
                    // get() rethrows a failure from the background work as an ExecutionException,
                    // which is then shown in an error dialog.
                    w.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (ExecutionException e) {
                    ErrorDialogs.showError(app, MultipleEditDialog.this, e);
                    return;
                } finally {
                    // the dialog is finished even when applying the edits failed
                    MultipleEditDialog.super.onOk();
                }
            }
        });
        progressDialog.show();
        w.execute();
    }

}
