/*
 * Copies a preset's descriptive metadata onto each item of a selection in the background, one item
 * at a time. For each item it overwrites only the text fields that are non-empty in the preset and
 * adds the preset's media item ids. It then saves through the owner's store and publishes the
 * item. process then advances the progress dialog and sends one metadata-changed event per
 * published item on the event thread.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

class PresetApplyWorker extends SwingWorker
{
    final Sequence items;
    final DescriptiveMetaData preset;
    final ProgressDialog progress;
    final AssignPresetAction owner;
    /**
     * Running total of processed items; it is changed only in process, which runs on the event
     * thread.
     */
    private int progressCount = 0;

    PresetApplyWorker(final AssignPresetAction owner, final Sequence items, final DescriptiveMetaData preset, final ProgressDialog progress)
    {
        super();
        this.owner = owner;
        this.items = items;
        this.preset = preset;
        this.progress = progress;
    }

    protected Void applyToItems()
    {
        for (final ViewItem item : (Sequence<ViewItem>) items)
        {
            final RegularFile details = item.getDetails();
            // The item's current metadata is changed in place and then saved back for the same
            // file.
            final DescriptiveMetaData before = details.adaptTo(DescriptiveMetaData.class);
            // apply non-null, non-empty attributes
            if (!Strings.isNullOrEmpty(preset.getTitle()))
                before.setTitle(preset.getTitle());
            if (!Strings.isNullOrEmpty(preset.getDescription()))
                before.setDescription(preset.getDescription());
            if (!Strings.isNullOrEmpty(preset.getScene()))
                before.setScene(preset.getScene());
            if (!Strings.isNullOrEmpty(preset.getShot()))
                before.setShot(preset.getShot());
            if (!Strings.isNullOrEmpty(preset.getTake()))
                before.setTake(preset.getTake());
            if (!Strings.isNullOrEmpty(preset.getAngle()))
                before.setAngle(preset.getAngle());
            if (!Strings.isNullOrEmpty(preset.getReel()))
                before.setReel(preset.getReel());
            if (!Strings.isNullOrEmpty(preset.getCamera()))
                before.setCamera(preset.getCamera());

            // Each preset id is added to the item's metadata one at a time, wrapped in a
            // single-element array.
            if (preset.getItems().size() > 0)
            {
                preset.getItems().forEach((Consumer<MediaItemId>) tag -> before.addAll(new MediaItemId[] { tag }));
            }

            owner.store.saveMetadataForContext(item.getDetails(), before);
            // publish hands the item to process. Several published items may arrive there as one
            // chunk, which is why the count grows by chunks.size().
            this.publish(item);
        }
        return null;
    }

    @Override
    protected void process(List chunks)
    {
        // For example, chunks of 2 and then 3 items set progress to 2 and then 5, which matches a
        // maximum of 5 set by the action for five items.
        progressCount += chunks.size();
        progress.setProgress(progressCount);
        for (final ViewItem item : (List<ViewItem>) chunks)
        {
            TransferEvents.publishMetadataChanged(owner.writer, item.getDetails(), AssignPresetAction.logger);
        }
        progress.finish();
    }

    @Override
    protected void done()
    {
        progress.finish();
    }

    @Override
    protected Object doInBackground()
    {
        return applyToItems();
    }
}
