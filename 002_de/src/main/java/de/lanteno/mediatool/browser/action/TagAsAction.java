/*
 * Action that adds one tag to the metadata of every selected file. An instance is built either for
 * a fixed tag, named after it, or with no tag. With no tag, the first run asks for a new one
 * through NewTagDialog, adds it to the metadata store and keeps it for later runs. Each item is
 * adapted to MediaItem, tagged, committed and published as modified. A failure on one item shows
 * an error, and the loop continues.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import javax.annotation.Nullable;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.mediatool.dialogs.NewTagDialog;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagAsAction extends AbstractSelectionAction<RegularFile> implements TagAsActionApi {

  private Logger log = LoggerFactory.getLogger (this.getClass ().getName ());

  /**
   * Null until chosen when the action was built without a tag.
   */
  private CacheKey tag;
  @Injected
  private MediaManager writer;
  @Injected
  private MetadataStore tagStore;
  @Nullable
  @DeprecatedMarker
  private Window owner;

  public TagAsAction (@Nullable @DeprecatedMarker CacheKey formatFamily) {
    super (formatFamily != null ? formatFamily.getName () : Resources.getString ("Browser.Actions.TagAs.OtherOption"));
    this.tag = formatFamily;
  }

  @Override
  public void actionPerformed (ActionEvent e) {
    // The owner is resolved from the first event and reused as the parent of the new-tag dialog.
    if (owner == null) {
      owner = SwingEvents.findWindow (e);
    }

    // After the first successful prompt tag is no longer null, so later runs reuse it without
    // asking again.
    if (tag == null) {
      NewTagDialog dlg = new NewTagDialog (tagStore, owner, Resources.getString ("NewTagDialog.Title"));
      tag = (CacheKey) dlg.showAndGetValue ();
      // Cancelling the prompt leaves tag null, so the next run asks again.
      if (tag == null) return;
      tagStore.addTag (tag);
    }
    log.debug ("tagging selection {} with {}", selection.selection (), tag);
    for (RegularFile item : selection.selection ()) {
      try {
        MediaItem md = item.adapt (MediaItem.class);
        // A null adaptation becomes an IllegalStateException, which the catch below reports like
        // any other per-item failure.
        Preconditions.checkState (md != null, "null DescriptiveMetaData returned for " + item);
        md.addTag (tag);
        md.commit ();
        MediaEventUtils.publishModification (writer, item, log);
      } catch (Exception ex) {
        // Errors are reported per item, so one bad file gives one dialog and the remaining files
        // are still tagged.
        ErrorDialogs.showError(actionFactory, SwingEvents.findWindow (e), "Error tagging", ex);
      }
    }
  }
}
