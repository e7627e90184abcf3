/*
 * Renders each navigator tree row with a label, a font and an icon chosen from the node's user
 * object. Section nodes get localized names and a bold font. Workspace volumes get an HTML label
 * that includes their parent path. Volumes and folders get an icon looked up in prebuilt maps by
 * location kind and access state. The JTree's expanded flag picks the open or closed folder image,
 * while the NavigatorView tracker's expansion state picks the drilldown variant.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Named2;
import de.lanteno.content.Folder;
import de.lanteno.files.Location;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.mediatool.MacVolumes;
import de.lanteno.mediatool.Resources;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.icon.AccessFlag;
import de.lanteno.swing.icon.LocationIcon;
import de.lanteno.swing.icon.LocationType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

class NodeCellRenderer extends DefaultTreeCellRenderer {
	
	/**
	 * Shared by every JobsSection row.
	 */
	private static final Icon workspaceIcon = SwingResources.getIcon(IconName.TASKS.onHoverStart(), Size.REGULAR, new Color(255,255,255,180));
	/**
	 * Eight icon maps, one per combination of access flags, each keyed by the six location types
	 * that buildIconMap fills; getNodeIcon picks the map first and then looks up the location.
	 */
	private static final Map<LocationType, Icon> readableWriteableIcons = buildIconMap(AccessFlag.READABLE, AccessFlag.WRITEABLE);								
	private static final Map<LocationType, Icon> drilldownReadWriteIcons = buildIconMap(AccessFlag.DRILLDOWN, AccessFlag.READABLE, AccessFlag.WRITEABLE);								
	private static final Map<LocationType, Icon> readableIcons = buildIconMap(AccessFlag.READABLE);								
	private static final Map<LocationType, Icon> drilldownReadableIcons = buildIconMap(AccessFlag.DRILLDOWN, AccessFlag.READABLE);								
	private static final Map<LocationType, Icon> plainIcons = buildIconMap();
	private static final Map<LocationType, Icon> drilldownIcons = buildIconMap(AccessFlag.DRILLDOWN);
	private static final Map<LocationType, Icon> unavailableIcons = buildIconMap(AccessFlag.UNAVAILABLE);
	private static final Map<LocationType, Icon> drilldownUnavailableIcons = buildIconMap(AccessFlag.DRILLDOWN, AccessFlag.UNAVAILABLE);
	
	/**
	 * Creates one icon for each of the six location types, all with the same access flags; any
	 * other location type gets null from the resulting map.
	 */
	private static Map<LocationType, Icon> buildIconMap(AccessFlag...accessFlags) {
		Map<LocationType, Icon> map = new HashMap<LocationType, Icon>();
		
		map.put(LocationType.FOLDER, 				   LocationIcon.forLocation(LocationType.FOLDER).setStates(accessFlags).createIcon());
		map.put(LocationType.FOLDER_OPEN, 			   LocationIcon.forLocation(LocationType.FOLDER_OPEN).setStates(accessFlags).createIcon());
		map.put(LocationType.HOME, 					LocationIcon.forLocation(LocationType.HOME).setStates(accessFlags).createIcon());
		map.put(LocationType.INTERNAL_DRIVE, 		LocationIcon.forLocation(LocationType.INTERNAL_DRIVE).setStates(accessFlags).createIcon());
		map.put(LocationType.REMOVABLE_DEVICE, 		LocationIcon.forLocation(LocationType.REMOVABLE_DEVICE).setStates(accessFlags).createIcon());
		map.put(LocationType.NETWORK_DEVICE, 		LocationIcon.forLocation(LocationType.NETWORK_DEVICE).setStates(accessFlags).createIcon());
		
		return map;
	}

    private Color inactiveColor = UIManager.getColor("textInactiveText");
    /**
     * getRGB returns ARGB, so dropping the first two hex digits removes the alpha and leaves
     * RRGGBB for an HTML color: for opaque grey 0xFF808080, the string "ff808080" becomes
     * "808080".
     */
    private String inactiveHex = Integer.toHexString(inactiveColor.getRGB()).substring(2);
    private Color textColor = UIManager.getColor("text");
    
    /**
     * Supplies the per-path expansion state that selects drilldown icons.
     */
    private NavigatorView tracker;

    public NodeCellRenderer(NavigatorView tracker, EventBus eventBus) {

    	this.tracker = tracker;
        
        setVerticalTextPosition(CENTER);
        setVerticalAlignment(CENTER);
        setIconTextGap(4);
        setTextNonSelectionColor(textColor);
    }

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		
		// The superclass call first resets colors, enabled state and icon for this row, because
		// the same component is reused for every row; the overrides below are applied after it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		Object userObject = node.getUserObject();

		
		setFont(getNodeFont(tree, userObject, sel, expanded, leaf, row, hasFocus));
		setText(getLabel(tree, userObject, sel, expanded, leaf, row, hasFocus));
		setIcon(getNodeIcon(tree, userObject, sel, expanded, leaf, row, hasFocus));
		    		
		// Unavailable volumes get the inactive text color and a disabled look. Setting the
		// disabled icon to the chosen icon keeps the volume image instead of the greyed version
		// Swing would otherwise derive.
		if (userObject instanceof ViewVolume && !((ViewVolume) userObject).isAvailable()) {
			setForeground(inactiveColor);
			
			setEnabled(false);
			setDisabledIcon(getIcon());
    	}
		
		return this;
	}

    /**
     * Chooses the text by the user object's type, in a fixed order; section labels come from
     * resource keys built from name(), so a NavigatorSection constant X reads the key
     * "Navigator.Categories.X".
     */
    public String getLabel(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
    	if (value instanceof NavigatorSection) {
    		NavigatorSection section = (NavigatorSection) value;
    		return Resources.getString("Navigator.Categories." + section.name());
    	} else if (value instanceof JobsSection) {
    		JobsSection jobs = (JobsSection) value;
    		return Resources.getString("Navigator.Activities." + jobs.name());
		} else if (value instanceof ViewVolume && ((ViewVolume) value).getProvider().getKind() == VolumeKind.WORKSPACE) {
			ViewVolume viewVolume = (ViewVolume) value;

    		String label = MacVolumes.displayName(new File(viewVolume.getProvider().getLocation().getRootFolder().getPath()).getAbsolutePath());

            if (!viewVolume.isAvailable()) {
        		// Unavailable workspaces are struck through, and the html wrapper added on return
        		// makes the label render these tags.
        		label = "<s>" + label + "</s>";
    		}
            
            // append the parent path in the inactive color
            String partition = getParentLocation(viewVolume.getProvider());
            if (partition != null) {
            	label += " <font color=\"#" + inactiveHex + "\">[" + partition + "]</font>";
            }
			
            return "<html>" + label + "</html>";
        } else if (value instanceof Folder) {
            Folder folder = (Folder) value;
            
            String path = new File(folder.getPath()).getAbsolutePath();
            path = MacVolumes.displayName(path);
            return path;
        } else if (value instanceof Named2) {
            return ((Named2) value).getName();
        } else {
            // Any other object, null included, shows the fixed text <unknown>.
            return "<unknown>";
        }
    }

    /**
     * Returns the parent directory of the provider's root folder for display, or null when the
     * root has no parent or sits directly under /Volumes. For example, a root of /Volumes/Disk
     * gives null, while a root of /Users/me/Media passes /Users/me through stripVolumePrefixes.
     */
    private String getParentLocation(FileSystemProvider provider) {
    	File child = new File(provider.getLocation().getRootFolder().getPath());
    	File parentFile = child.getParentFile();
    	
    	if (parentFile == null) {
    		return null;
    	}

    	String absolutePath = parentFile.getAbsolutePath();
    	
		if (absolutePath.equals("/Volumes")) {
    		return null;
    	}
    	
    	return stripVolumePrefixes(absolutePath);
    }

    /**
     * The /Users/ prefix is removed first and the /Volumes/ prefix second.
     */
    private String stripVolumePrefixes(String path) {
        path = LineSeparators.removePrefix(path, "/Users/");
		path = LineSeparators.removePrefix(path, "/Volumes/");
		return path;
	}

	/**
	 * Only NavigatorSection nodes are bold; the other parameters are unused.
	 */
	public Font getNodeFont(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
    	
    	if (value instanceof NavigatorSection) {
    		return ThemeConstants.FONT_BOLD;
    	}

        return ThemeConstants.FONT_REGULAR;
    }
    
    /**
     * Returns null for sections and for any object that is neither a ViewVolume nor a ViewFolder,
     * so those rows show no icon.
     */
    public Icon getNodeIcon(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
    	

    	if (value instanceof NavigatorSection) {
    		return null;
    	}
    	
    	if (value instanceof JobsSection) {
    		return workspaceIcon;
    	}
        
        LocationType location = null;
        
    	// The drilldown variant follows the tracker's expansion state for this row's path, not the
    	// expanded flag the JTree passes in; that flag only chooses between the open and closed
    	// folder images.
    	TreePath p = tree.getPathForRow(row);
    	boolean expanded2 = tracker.isPathExpanded(p);
        
        // These defaults also apply to ViewFolder nodes, so a folder always counts as available.
        boolean available = true; // meaning connected/mounted
        boolean writeable = false; // meaning user can write, i.e. writeable folders, vs non-writeable
        boolean readable = false; // meaning user can read, i.e. readable folders, vs unreadable
        if (value instanceof ViewVolume) {
        	
        	ViewVolume viewVolume = (ViewVolume) value;
        	FileSystemProvider provider = viewVolume.getProvider();
        	Location l = provider.getLocation();
        	
        	// The checks run in this order, so a provider that is both home and removable is shown
        	// as HOME; one that matches none of them is drawn as a folder.
        	if (provider.isHome()) {
        		location = LocationType.HOME;
        	} else if (provider.isInternalDrive()) {
        		location = LocationType.INTERNAL_DRIVE;
        	} else if (provider.isRemovableDevice()) {
        		location = LocationType.REMOVABLE_DEVICE;
        	} else if (provider.isNetworkDevice()) {
        		location = LocationType.NETWORK_DEVICE;
        	} else {
        		location = expanded ? LocationType.FOLDER_OPEN : LocationType.FOLDER;
        	}
        	
        	available = viewVolume.isAvailable();
        	// A volume is drawn writeable only if both the view volume and its location allow
        	// writes.
        	writeable = viewVolume.isWriteable() && !l.isReadOnly();
        	readable = viewVolume.isReadable();
        } else if (value instanceof ViewFolder) {
        	location = expanded ? LocationType.FOLDER_OPEN : LocationType.FOLDER;
        	
        	ViewFolder vifo = (ViewFolder) value;
        	writeable = vifo.isWriteable();
        	readable = vifo.isReadable();
        }
        
        if (location != null) {
        	// Unavailability is checked before the access flags. For example, an available
        	// removable device that is readable but not writeable gets the drilldownReadableIcons
        	// entry, while an internal drive in the same state gets the read-write icon.
        	if (expanded2) {
            	if (!available) {
            		return drilldownUnavailableIcons.get(location);
            	}
        		if (!readable && !writeable) {
        			return drilldownIcons.get(location);
        		} else if (readable && !writeable) {
        			if (location == LocationType.INTERNAL_DRIVE) {
        				return drilldownReadWriteIcons.get(location);
        			} else {
        				return drilldownReadableIcons.get(location);
        			}
        		} else { // writeable
        			return drilldownReadWriteIcons.get(location);
        		}
        	} else {
        		// The same choice as above, without the drilldown flag.
        		if (!available) {
        			return unavailableIcons.get(location);
        		}
        		
        		if (!readable && !writeable) {
        			return plainIcons.get(location);
        		} else if (readable && !writeable) {
        			if (location == LocationType.INTERNAL_DRIVE) {
        				return readableWriteableIcons.get(location);
        			} else {
        				return readableIcons.get(location);
        			}
        		} else { // writeable
        			return readableWriteableIcons.get(location);
        		}
        	}
        } else {
        	return null;
        }
    }
    
}
