/*
 * Accepts items modified after a cutoff that moves with the clock. Each check recomputes now minus
 * maxAgeMillis, so the same filter admits fewer items as time passes. toString shows a localized
 * label looked up by the given name.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.mediatool.Resources;

import java.util.Date;
import java.util.List;

class ModifiedTimeFilter extends AbstractFilter {

  String name;

  long maxAgeMillis;

  ModifiedTimeFilter(String name, long maxAge) {
    this.name = name;
    // Capping maxAge at the current time keeps the cutoff at or after the epoch start. For
    // example, Long.MAX_VALUE becomes now, giving a cutoff of 0.
    this.maxAgeMillis = Math.min(maxAge, System.currentTimeMillis());
  }

  public boolean matchesCutoff(ViewItem item) {

    Date cutoff = new Date(System.currentTimeMillis() - maxAgeMillis);
    final Date lastModified = item.getModifiedDate();

    BrowsePanel.LOG.trace("checking if last modified {} is after {}", lastModified, cutoff);

    // after is strict, so an item modified exactly at the cutoff is rejected.
    return lastModified.after(cutoff);
  }

  @Override
  public String toString() {
    return Resources.getText("BrowsePanel.Toolbar.TimeFilters." + name);
  }

  @Override
  public boolean matches(ViewItem input) {
    return matchesCutoff(input);
  }

  @Override
  public List<MetadataType> getItems() {
    return Lists.newArrayList(MetadataType.FILE_DATA);
  }

}
