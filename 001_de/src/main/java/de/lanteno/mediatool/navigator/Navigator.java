package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.ComponentInstaller;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dimension;

import javax.swing.tree.TreePath;

@DefaultImplementation(value=NavigatorPanel2.class)
public interface Navigator extends ComponentInstaller {

	/**
	 * The constant's value is its own name, unlike the keys below, which have a "navigator."
	 * prefix.
	 */
	String requireCopyMoveConfirmation = "requireCopyMoveConfirmation";
	/**
	 * The keys below share the "navigator." prefix.
	 */
	String lastSelectionKey = "navigator.lastSelection";
	String expandedPathsKey = "navigator.expandedPaths";
	String drillDownPathsKey = "navigator.drillDownPaths";
	String selectOnDeviceConnectKey = "navigator.selectOnDeviceConnect";
	
	String panelStatesKey = "navigator.panelStates";
	
	/**
	 * A base size of 200 by 590, scaled for the screen DPI when the interface is loaded.
	 */
	Dimension defaultSize = DpiScaler.scale(200, 590);

	/**
	 * Tests if a drop via drag&drop would be possible on the given
	 * volume provider and path.
	 *               
	 * @param target the volume provider of the drop.
	 * @param sourcePath the path of the drop. 
	 */
	boolean canDrop(VolumeProvider target, FsPath sourcePath);

	boolean isExpanded(TreePath path);

	boolean isDrillDown(TreePath path);

	boolean isSelectable(TreePath node);

	boolean isVisibleNode(TreePath navigatorPath);

	SelectionModel<TreePath> getSelectionModel();

	int indexOf(ProviderPath path);

	void refresh();

	/** Shows the path as a drill-down, or no longer. */
	void toggleDrillDown(TreePath path);

	/** Selects and expands what the settings hold from the last run. */
	void restoreState();

}
