/*
 * Action that removes tags from the metadata of every selected file. It removes either one given
 * tag or, when built with a null tag, all of them; in that case its label is the localized all
 * choice. Each item is adapted to MediaItem, changed, committed and published as modified through
 * the media manager. A failure on one item is shown in an error dialog, and the loop goes on with
 * the next.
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
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UntagAction extends AbstractAction implements UntagActionApi {

  private Logger log = LoggerFactory.getLogger (this.getClass ().getName ());

  private CacheKey tag;
  @Injected
  private EventBus tagEditor;
  @Injected
  private MediaManager writer;
  @Injected
  private MetadataStore tagStore;
  @DeprecatedMarker
  private Selectable<RegularFile> selectionSource;
  @DeprecatedMarker
  private SwingApplication errorContext;

  /**
   * A null argument selects remove-all mode for the lifetime of this instance.
   */
  public UntagAction (@Nullable @DeprecatedMarker CacheKey formatFamily) {
    super (formatFamily != null ? formatFamily.getName () : Resources.getString ("Choice.All"));
    this.tag = formatFamily;
  }

  @Override
  public void actionPerformed (ActionEvent e) {

    log.debug ("Removing " + (tag != null ? tag : "all tags") + " from selection " + selectionSource.selection ());

    for (RegularFile item : selectionSource.selection ()) {
      try {
        MediaItem md = item.adapt (MediaItem.class);
        // A null adaptation becomes an IllegalStateException, so it is reported through the same
        // per-item error path.
        Preconditions.checkState (md != null, "null DescriptiveMetaData returned for " + item);
        if (tag != null) {
          md.removeTag (tag);
        } else {
          // Remove-all mode removes each tag that getTags returns for this item.
          for (CacheKey key : md.getTags ()) {
            md.removeTag (key);
          }
        }
        // The commit runs before the modification is published. An exception from either one skips
        // only the rest of this item.
        md.commit ();
        MediaEventUtils.publishModification (writer, item, log);
      } catch (Exception ex) {
        // One dialog per failing item. The remaining files are still processed.
        ErrorDialogs.showError(errorContext, SwingEvents.findWindow (e), "Error untagging", ex);
      }
    }
  }
}
