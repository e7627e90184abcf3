package de.lanteno.mediatool.browse;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MetadataType;

import java.util.List;

/**
 * Keeps summary, thumbnails, indexing and pending focus in step with model changes.
 */
class BrowseModelListener3 implements BrowseModelListener2 {
  
  final BrowsePanel browser;

  BrowseModelListener3(BrowsePanel browser) {
    this.browser = browser;
  }

  @Override
  public void onItemsRemoved(BrowseModel model, int start, int end) {
    browser.refreshSummary();
  }

  @Override
  public void onItemsChanged(BrowseModel model, int start, int end) {
    // The range is inclusive at both ends.
    for (int modelIndex = start; modelIndex <= end; modelIndex++) {
      ViewItem item = model.getItem(modelIndex);
      BrowsePanel.LOG.debug("clearing thumbnail for {}", item);
      // The thumbnail is cleared before the visible update is scheduled, so a changed item is not
      // shown with an old image.
      item.setImage(null, false);
    }

    browser.scheduleVisibleUpdate();
    browser.refreshSummary();
  }

  @Override
  public void onItemsAdded(BrowseModel model, int start, int end) {
    IndexingRequirements requirements = browser.buildIndexRequest();

    List<ViewItem> items = Lists.newArrayList();

    for (int modelIndex = start; modelIndex <= end; modelIndex++) {
      ViewItem item = model.getItem(modelIndex);
      // An item needs indexing if it sits directly in the requested path, or anywhere below it
      // when the request is recursive.
      boolean indexRequired = item.getKey().getParent().equals(requirements.path) || (requirements.recursive && requirements.path.isAncestorOf(item.getKey()));
      // Items are queued only when technical metadata is among the requested field sets.
      if (indexRequired && Lists.newArrayList(requirements.fieldSets).contains(MetadataType.TECHNICAL_METADATA)) {
        items.add(item);
      }

      // Selects the item that was waiting for focus once it arrives, then clears focusedPath so
      // the selection happens only once.
      if ((browser.focusedPath != null) && browser.focusedPath.equals(item.getMediaSource())) {
        int viewIndex = browser.convertIndexToView(modelIndex);
        browser.selectionModel.setSelectionInterval(viewIndex, viewIndex);
        browser.focusedPath = null;
      }
    }

    // Nothing is started when no added item needs indexing.
    if (!items.isEmpty()) {
      BrowsePanel.LOG.debug("updating index for added model elements:{}", items);
      BrowsePanel.startVisibleIndexing(browser, browser.getFolder(), Iterables.transform(items, item -> item.getKey()), 100, browser, requirements.fieldSets);
    }
    browser.refreshSummary();
  }
}
