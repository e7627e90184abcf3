/*
 * Contract for the panel that shows the details of one ViewItem: getting and setting the item,
 * selecting tabs, focusing a DetailTab and reaching its playback controller. ItemDetailPanel is
 * named as the default implementation.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.ComponentProvider;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ItemDetailPanel.class)
public interface DetailPanel extends ComponentProvider {
  public void clear();

  public int getTabIndex();

  public void setTabIndex(int value);

  public void setItem(ViewItem newItem);

  public ViewItem getItem();

  public PlaybackController getContentItem();

  public void activate();

  public void showTab(DetailTab tab);
}
