/*
 * Declares what a browse view offers: reading and changing the current item and selection index,
 * refreshing or reloading content, checking membership and busy state, setting a sort order, and
 * disposing. The annotation names DetailPanel as its default implementation.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.ComponentProvider;
import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.mediatool.actions2.PlayerController;

@DefaultImplementation(DetailPanel.class)
public interface BrowseModel2 extends ComponentProvider {
	public ViewItem getCurrent();

	public int getSelectedIndex();

	public void setSelectedIndex(int selectedIndex);

	public boolean hasSelection();

	public void clearSelection();
	
	public void refresh();
	
	public boolean contains2(ViewItem item);	
	
	public boolean isBusy();		

	public void reload();		

	public void dispose();

	public void setSortOrder(ItemChangeListener3 sortOrder);

	public PlayerController getSource();		
}
