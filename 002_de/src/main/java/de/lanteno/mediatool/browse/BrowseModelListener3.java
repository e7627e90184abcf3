/*
 * Reacts to browse-model change events for a browser panel. A removal only refreshes the status.
 * Changed items lose their cached thumbnails and a thumbnail refresh is scheduled. Added items
 * that fall under the panel's indexing requirements are sent for indexing. Every handler ends by
 * notifying the browser that its status changed.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowseModel;
import de.lanteno.mediatool.filter.BrowseModelListener;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.IndexingRequirements;
import de.lanteno.mediatool.filter.ViewItem;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MetadataType;

import java.util.List;

/**
 * Keeps summary, thumbnails and indexing in step with model changes.
 */
public class BrowseModelListener3 implements BrowseModelListener {
  
  final BrowsePanel browser;

  public BrowseModelListener3(BrowsePanel browser) {
    this.browser = browser;
  }

  @Override
  public void itemsRemoved(BrowseModel model, int start, int end) {
    browser.notifyStatusChanged();
  }

  @Override
  public void itemsChanged(BrowseModel model, int start, int end) {
    // The range includes both ends, so start 3 and end 5 clears items 3, 4 and 5.
    for (int modelIndex = start; modelIndex <= end; modelIndex++) {
      ViewItem item = model.getItem(modelIndex);
      BrowsePanel.LOG.debug("clearing thumbnail for {}", item);
      item.setImage(null, false, null);
    }

    browser.scheduleThumbnailRefresh();
    browser.notifyStatusChanged();
  }

  @Override
  public void itemsAdded(BrowseModel model, int start, int end) {
    IndexingRequirements requirements = browser.indexingRequirements();

    List<ViewItem> items = Lists.newArrayList();

    for (int modelIndex = start; modelIndex <= end; modelIndex++) {
      ViewItem item = model.getItem(modelIndex);
      // Direct children of the required folder always qualify; deeper descendants qualify only
      // when the requirements are recursive.
      boolean indexRequired = item.getPath().getParent().equals(requirements.path) || (requirements.recursive && requirements.path.isAncestorOf(item.getPath()));
      if (indexRequired && Lists.newArrayList(requirements.fieldSets).contains(MetadataType.TECHNICAL_METADATA)) {
        items.add(item);
      }
    }

    // No index job starts when nothing qualified, which includes every case where technical
    // metadata is not among the requested field sets.
    if (!items.isEmpty()) {
      BrowsePanel.LOG.debug("updating index for added model elements:{}", items);
      browser.startItemsIndex(browser.getVolumeProvider(), Iterables.transform(items, item -> item.getPath()), 100, browser, requirements.fieldSets);
    }
    browser.notifyStatusChanged();
  }
}
