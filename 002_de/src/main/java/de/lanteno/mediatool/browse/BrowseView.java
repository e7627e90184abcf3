/*
 * Contract for a browse view: reloading and resetting, view mode and thumbnail size, state
 * listeners, and opening or removing folders. BrowseManager is bound as its default
 * implementation.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.swing2.Panel;
import de.lanteno.swing2.Selectable;

@DefaultImplementation(BrowseManager.class)
public interface BrowseView extends Selectable<ViewItem>, Panel {

  long LAYOUT_VERSION = 2005;

  String RESTORE_PANEL_ON_RECONNECT_KEY = "browser.restorePanelOnDeviceReconnect";

  void reload();

  void setViewMode(ViewMode viewMode);

  ViewMode getViewMode();

  void setThumbnailSize(int thumbnailSize);

  int getThumbnailSize();

  void addStateListener(BrowseStateListener listener);

  BrowsePanel getBrowser();
  
  BrowsePanel browseFolder(FileSystemProvider folder);

  void reset();

  void removeFolder(FileSystemProvider source);
}
