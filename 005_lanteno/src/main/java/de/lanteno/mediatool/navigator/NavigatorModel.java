/*
 * Contract for the navigator's state, asked per TreePath: expansion, selectability, drill-down,
 * removability, the current selection and the panel shown for a path, plus whether and how a drop
 * on a provider location is handled, and a reload. The DefaultImplementation annotation names
 * NavigatorModelImpl.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.WindowLifecycle;
import de.lanteno.content.FsPath;

import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderLocation;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

@DefaultImplementation(value = NavigatorModelImpl.class)
public interface NavigatorModel extends WindowLifecycle
{
	String REQUIRE_COPY_MOVE_CONFIRMATION = "requireCopyMoveConfirmation";
	String LAST_SELECTION = "navigator.lastSelection";
	String EXPANDED_PATHS = "navigator.expandedPaths";
	String DRILL_DOWN_PATHS = "navigator.drillDownPaths";
	String SELECT_ON_DEVICE_CONNECT = "navigator.selectOnDeviceConnect";
	String AUTO_CAMERA_DRILL_DOWN = "navigator.autoCameraDrillDown";
	String PANEL_STATES = "navigator.panelStates";
	
	/**
	 * 200 by 590 passed through DpiScaler, computed once when the interface is initialised.
	 */
	Dimension DEFAULT_SIZE = DpiScaler.scaledDimension(200,590); 
	
	boolean canAcceptDrop(final MediaProvider volumeProvider, final FsPath targetPath);
	
    boolean isExpanded(final TreePath p);
    
	boolean isSelectable(final TreePath p);
	
	boolean isDrillDown(final TreePath p);
	
	boolean isRemovable(final TreePath p);
	
	Selection<TreePath> getSelectedPaths();

	/**
	 * An empty Optional stands for a path with no panel.
	 */
	Optional<JComponent> findPanel(final TreePath p);
    
    int getDropOperation(final ProviderLocation dropLocation);
    
	void reload();
}
