/*
 * Action that sets the item flag in the metadata store to true for each selected file. It adapts
 * each file to its MountPointPath first and logs each item before flagging it.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.swing2.Selectable;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteSidecarAction extends AbstractAction {

  @Inject
  private Selectable<RegularFile> selectionSource;

  @Inject
  private MetadataStore tagStore;

  private Logger log = LoggerFactory.getLogger (this.getClass ().getName ());

  public WriteSidecarAction () {
    super ("Write sidecar file(s)");
  }

  @Override
  public void actionPerformed (ActionEvent e) {
    // One try covers the whole loop, so the first failure stops the remaining items. It is
    // rethrown unchecked, with the cause attached, out of the event handler.
    try {
      for (RegularFile item : selectionSource.selection ()) {
        log.info ("Ensuring {} has sidecar file", item);
        tagStore.setItemFlag (item.adapt (MountPointPath.class), true);
      }
    } catch (Exception ex) {
      throw new RuntimeException ("Error rewriting descriptive metadata", ex);
    }
  }
}
