/*
 * Builds and runs a navigator made of three trees (workspace, removable devices, activity), each
 * with its own JTree, NavigatorTreeModel and NavigatorPanel, all created in wrap and kept in three
 * maps keyed by NavigatorSection. A selection in any tree clears the other trees and is published
 * on the event bus. A set of "drill-down" TreePaths marks subtrees shown as drilldowns. hide
 * stores expanded paths, drill-downs and the last selection as "/SECTION/volume/path" strings, and
 * show reads them back. Entries whose provider or folder is not there yet are queued for
 * applyPending and onFolderLoaded. wrap must run before show, hide or persistPaths, since they all
 * read the maps it fills.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.filesystem.Location;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.browse.SwingClientFactory;
import de.lanteno.mediatool.browser.action.ToolbarAction;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.events.FolderCreationEvent;
import de.lanteno.mediatool.events.FolderRenameEvent;
import de.lanteno.mediatool.events.SelectionCause;
import de.lanteno.mediatool.folder.FolderAction;
import de.lanteno.mediatool.folder.NewFolderAction;
import de.lanteno.mediatool.folder.RenameFolderAction;
import de.lanteno.mediatool.navigator.actions.EjectAction;
import de.lanteno.mediatool.navigator.actions.MountPointDebugAction;
import de.lanteno.mediatool.navigator.actions.RefreshAllAction;
import de.lanteno.mediatool.navigator.actions.RemoveFromWorkspaceAction;
import de.lanteno.mediatool.navigator.actions.RenameVolumeAction;
import de.lanteno.mediatool.navigator.actions.VolumeLabelAction;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkFlatTreeUI;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Navigator implements NavigatorView {

    /**
     * True only while show runs, so selection events fired by the restore carry
     * SelectionCause.RESTORE instead of USER_INTERACTION.
     */
    private boolean restoring;

    @Inject
    private FeatureToggles stateStore;
    
    @Inject
	EventBus eventBus;
	
	@Inject
	private SchedulerService scheduler;

    @Inject
    AppStorage preferences;

    @Inject
    private MediaCache mediaService;

    @Inject
    MediaManager volumes;
    
    @Inject
    private DeviceManager devices;
    
    @Inject
    private LockFactory clipboard;
	
    // Cache of TreePaths which are displayed as (paged) drilldowns.
    private Set<TreePath> drillDownPaths = new HashSet<TreePath>();
	
    @Inject
    private SwingApplication actionFactory;

    /**
     * Named after the NavigatorView interface rather than this class, so log output appears under
     * that name.
     */
    Logger logger = LoggerFactory.getLogger(NavigatorView.class);

    /**
     * One entry per section built in buildTree; trees, models and panels are always filled
     * together, under the same key.
     */
    Map<NavigatorSection, JTree> trees = new HashMap<NavigatorSection, JTree>();
    private Map<NavigatorSection, NavigatorTreeModel> models = new HashMap<NavigatorSection, NavigatorTreeModel>();
    private Map<NavigatorSection, NavigatorPanel> panels = new HashMap<NavigatorSection, NavigatorPanel>();

    /**
     * Section whose tree holds the current selection; it stays null until a tree first reports a
     * non-null lead path, and getSelection and hide read only this tree.
     */
    private NavigatorSection activeRoot;

    /**
     * Restores that wait for a provider to become available; the Boolean array is {expand, select}
     * and is passed in that order to expandAndSelect by applyPending.
     */
    private List<Pair<ProviderPath, Boolean[]>> pendingRestores = new ArrayList<Pair<ProviderPath,Boolean[]>>();
    
    // For path entries corresponding to paged drilldowns (TreePaths not yet created), 
    // this set caches the paths to view folders which will be used to determine a path
    // once the corresponding model node gets injected into the tree.
    private Set<ViewFolder> pendingFolders = new HashSet<ViewFolder>();

    /**
     * Outer container created in wrap; buildTree adds each section's panel to it, so it must exist
     * before any tree is built.
     */
    JPanel panel;
    
    Folder folder;
    
    // internal selection update operations should not be marked as user actions
    protected boolean updatingSelection;
    
	/**
	 * A folder counts as selectable only if its node lies at or below a stored drill-down path; an
	 * unknown provider or a missing node gives false, and the missing node is also logged.
	 */
	@Override
	public boolean isSelectable(FileSystemProvider fso, Location folderPath) {
		NavigatorTreeModel model = modelFor(fso);
		if (model == null) {
			return false;
		}
		
		ProviderPath path = new ProviderPath(fso, folderPath);
		DefaultMutableTreeNode node = model.findNodeFor(path, true);
		
		if (node == null) {
			logger.warn("no tree node found for path {}", path);
			return false;
		}
		
		return isPathExpanded(new TreePath(node.getPath()));
	}

	/**
	 * Switches the drill-down state of a path and repaints the owning tree so the renderer shows
	 * the change.
	 */
	public void toggleDrillDown(TreePath path) {
		// If path lies inside a drilldown, this removes every stored path that is an ancestor of,
		// or equal to, path. TreePath.isDescendant(x) is true when x is at or below the receiver.
		// For stored A and path A/B, A.isDescendant(A/B) is true, so A is dropped.
		if (isPathExpanded(path)) {
			// remove drilldown
			logger.debug("Deactivating drilldown for {}", path);
			
			for (Iterator<TreePath> i = drillDownPaths.iterator(); i.hasNext();) {
				TreePath descendant = i.next();
				if (descendant.isDescendant(path)) {
					logger.trace("removing drill-down path {}", path);
					i.remove();
				}
			}
		} else {
			// Any drilldowns nested under path are dropped before path is added, so the set never
			// holds a path together with one of its own descendants.
			logger.debug("Activating drilldown for {}", path);
			
			// remove tree node drill-downs if expanded
			clearDrillDownsUnder(path);
			
			drillDownPaths.add(path);
		}
		
		NavigatorTreeModel model = modelForPath(path);
		if (model != null) {
			model.getTree().repaint();
		}
	}
	
	/**
	 * Removes every stored drill-down path equal to or below path, going through the iterator so
	 * entries can be dropped while looping.
	 */
	void clearDrillDownsUnder(TreePath path) {
		for (Iterator<TreePath> i = drillDownPaths.iterator(); i.hasNext();) {
			TreePath descendant = i.next();
			if (path.isDescendant(descendant)) {
				logger.trace("removing drill-down path {}", path);
				i.remove();
			}
		}
	}
	
	/**
	 * Exact match only; use isPathExpanded to also cover paths nested inside a drilldown.
	 */
	boolean isDrillDown(TreePath path) {
		return drillDownPaths.contains(path);
	}
	
	/**
	 * Despite the name, this tests drill-down membership, not JTree expansion: it is true when
	 * some stored path is path itself or one of its ancestors.
	 */
	@Override
	public boolean isPathExpanded(TreePath path) {
		for (TreePath expanded : drillDownPaths) {
			if (expanded.isDescendant(path)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Builds the three section trees, then attaches one shared NodesInsertedListener to the
     * workspace and removable models before populating them, so nodes inserted during populate
     * already reach the listener. The activity model is populated without that listener. Bus
     * subscriptions for index, folder-creation and folder-rename events are added after that.
     */
    @Override
    public JComponent wrap(Component c) {
        panel = new JPanel(new FlexibleColumnLayout());
        panel.setBackground(ThemeConstants.LEVEL_COLORS[2]);

        buildTree(NavigatorSection.WORKSPACE);
        buildTree(NavigatorSection.REMOVABLE_DEVICES);
        buildTree(NavigatorSection.ACTIVITY);

        NodesInsertedListener insertedListener = new NodesInsertedListener(this);
        
        NavigatorTreeModel workspaceModel = modelFor(NavigatorSection.WORKSPACE);
        workspaceModel.addTreeModelListener(insertedListener);
        workspaceModel.populate();

        NavigatorTreeModel removableModel = modelFor(NavigatorSection.REMOVABLE_DEVICES);
        removableModel.addTreeModelListener(insertedListener);
        removableModel.populate();
        
        modelFor(NavigatorSection.ACTIVITY).populate();
        
        eventBus.subscribe(new ProviderEventListener(this), IndexEvent.class);
        eventBus.subscribe(new FolderCreatedListener(this), FolderCreationEvent.class);
        eventBus.subscribe(new FolderRenamedListener(this), FolderRenameEvent.class);
        
        // In development mode every tree gets a Ctrl+Alt+D binding to a single shared
        // DebugPathAction, registered under the action key showDebugInfo.
        if (MediaTool.isDevelopmentMode()) {
            final String key = "showDebugInfo";
            final String keyCombo = "navigator.debug.path";
            final DebugPathAction action = new DebugPathAction(this, "Debug Info");
            trees.values().stream().forEach(tree -> {
                tree.getActionMap().put(key, action);
                tree.getInputMap().put(KeyStroke.getKeyStroke("control alt D"), key);
            });
        }

        return panel;
    }

    /**
     * Creates the JTree and its model for one section and wires its renderer, listeners and panel.
     * It then registers all three in the maps and appends the panel to the outer container, which
     * must already have been created by wrap.
     */
    private void buildTree(NavigatorSection rootType) {
        JTree tree = new JTree();
        NavigatorTreeModel model = new NavigatorTreeModel(rootType, tree, this, 
        		volumes, 
                eventBus, 
                preferences.getDataStore(), 
                actionFactory);

        tree.setName(model.getRootType().name());

        // Single selection keeps the lead path equal to the whole selection, which the listener
        // below and getSelection rely on.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.setCellRenderer(new NodeCellRenderer(this, eventBus));

        tree.setModel(model);
        tree.setRootVisible(false);
        tree.setOpaque(false);

        // The activity tree gets the flat dark UI and no drag-and-drop, context menu or
        // will-expand handling; the other sections get all three.
        if (rootType == NavigatorSection.ACTIVITY) {
            tree.setUI(new DarkFlatTreeUI());
        }

        if (rootType == NavigatorSection.ACTIVITY) {
            // do nothing
        } else {
            installDragDrop(tree);
            installMouseHandler(tree);
            
            tree.addTreeWillExpandListener(new TreeExpansionReindexer(this, model));
        }

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Set while this listener clears the other trees, so the selection events those
                // clears fire are ignored rather than published as empty selections.
                if (updatingSelection) {
                    return;
                }
                
                logger.debug("Selection changed to {}", e.getNewLeadSelectionPath());
                
                tree.repaint();

                TreePath path = e.getNewLeadSelectionPath();
                
                // An empty lead path, for example after clearSelection, is published as an empty
                // selection; activeRoot is left unchanged.
                if (path == null) {
					eventBus.publish(EventFactory.createNavigatorSelectionWithCause(Navigator.this, new ListSelection<Object>(), 
							restoring ? SelectionCause.RESTORE : SelectionCause.USER_INTERACTION));
                } else {
                    // Records this tree as the active one, then clears the others so that at most
                    // one tree shows a selection at a time.
                    activeRoot = rootType;
                    
                    updatingSelection = true;
					for (Map.Entry<NavigatorSection, JTree> e2 : trees.entrySet()) {
						if (e2.getKey() != rootType) {
							e2.getValue().clearSelection();
						}
					}
                    updatingSelection = false;
                    
                    // Tree nodes are DefaultMutableTreeNodes, and the published selection carries
                    // the node's user object rather than the node itself.
                    Object newLeadSelection = DefaultMutableTreeNode.class.cast(path.getLastPathComponent()).getUserObject();
                    
					eventBus.publish(EventFactory.createNavigatorSelectionWithCause(Navigator.this, new ListSelection<Object>(newLeadSelection), 
							restoring ? SelectionCause.RESTORE : SelectionCause.USER_INTERACTION));
                }
            }
        });

        tree.addFocusListener(new TreeFocusRepainter(this, tree));

        NavigatorPanel playerPanel = SwingClientFactory.getInstance().getPlayerFor(rootType);
        
        installPanelDragDrop(playerPanel, rootType);

        playerPanel.setTree(tree);
        
        // Only the workspace panel starts expandable; expandAndSelect can switch the other panels
        // to expandable later.
        if (rootType != NavigatorSection.WORKSPACE) {
            playerPanel.setExpandable(false);
        }
        model.addTreeModelListener(new TreeChangeListener(this, model, playerPanel));
        // The panel starts highlighted when the model has no root or the root has no children.
        playerPanel.setHighlighted(model.getRootNode() == null || (model.getRootNode().getChildCount() == 0));
        
        tree.addComponentListener(new ComponentResizeListener(this));

        // model is contained in tree
        this.trees.put(rootType, tree);
        this.models.put(rootType, model);
        this.panels.put(rootType, playerPanel);

        panel.add((Component) playerPanel);
    }

    /**
     * Maps a provider to its root location and a NavigatorNode to its own provider path; any other
     * object gives null.
     */
    private ProviderPath toPath(Object o) {
        if (o instanceof FileSystemProvider) {
            return new ProviderPath((FileSystemProvider) o, Location.ROOT);
        } else if (o instanceof NavigatorNode) {
            return ((NavigatorNode) o).getProviderPath();
        }
        return null;
    }
    
    /**
     * Accepts either a NavigatorSection key directly or any object that rootOf can map; anything
     * else gives null.
     */
    private NavigatorTreeModel modelFor(Object o) {
    		NavigatorSection root = o instanceof NavigatorSection ? (NavigatorSection) o : rootOf(o);
        if (root != null) {
        		return models.get(root);
        }
        return null;
    }

    /**
     * Returns null for objects that rootOf cannot map, so callers that read the pair's fields need
     * an object rootOf recognises.
     */
    private Pair<JTree, NavigatorTreeModel> treeAndModelFor(Object o) {
    		NavigatorSection root = rootOf(o);
        if (root != null) {

            return Pair.of(
            		trees.get(root), 
            		models.get(root));
        }
        return null;
    }

    /**
     * Finds the owning model by comparing the path's first component by identity with each model's
     * root node; a null or empty path gives null.
     */
    final NavigatorTreeModel modelForPath(TreePath path) {
        if (path != null && path.getPathCount() > 0) {
            Object root = path.getPathComponent(0);
            
            for (NavigatorTreeModel model : models.values()) {
                if (root == model.getRootNode()) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Derives the section from the volume kind of a provider, ViewFolder or ProviderPath; a
     * JobsSection always maps to ACTIVITY. Other objects, and kinds other than WORKSPACE and
     * REMOVABLE_DEVICES, give null.
     */
    private NavigatorSection rootOf(Object o) {
    		VolumeKind kind;
    		if (o instanceof FileSystemProvider) {
    			kind = ((FileSystemProvider) o).getKind();
    		} else if (o instanceof ViewFolder) {
    			kind = ((ViewFolder) o).getProvider().getKind();
    		} else if (o instanceof ProviderPath) {
    			kind = ((ProviderPath) o).getProvider().getKind();
    		} else if (o instanceof JobsSection) {
    			return NavigatorSection.ACTIVITY;
    		} else {
    			return null;
    		}
    		
        switch (kind) {
            case WORKSPACE:
                return NavigatorSection.WORKSPACE;
            case REMOVABLE_DEVICES:
                return NavigatorSection.REMOVABLE_DEVICES;
            default:
                return null;
        }
    }

    /**
     * Returns at most one element: the user object at the active tree's selected path. With no
     * active section, no selection or a null user object, the selection is empty.
     */
    @Override
    public Selection<Object> getSelection() {
    	if (activeRoot != null) {
	        TreePath selectionPath = trees.get(activeRoot).getSelectionPath();
	        if (selectionPath != null && selectionPath.getLastPathComponent() != null) {
	        		Object userObject = DefaultMutableTreeNode.class.cast(selectionPath.getLastPathComponent()).getUserObject();
	        		if (userObject != null) {
	        			return new ListSelection<Object>(userObject);
	        		}
	        }    
    	}
    	return new ListSelection<Object>();	
    }
    
    /**
     * For a NavigatorSection, this only makes its panel expandable when toNode is true, and select
     * is ignored. For other objects it finds the node in the owning model; toNode expands every
     * ancestor, and select also selects the path, makes the section panel expandable and scrolls
     * the path into view.
     */
    @Override
    public void expandAndSelect(Object o, boolean toNode, boolean select) {
        logger.debug("Showing " + o + ", expand=" + toNode + ", select=" + select);
        
        NavigatorSection rootType = null;
        if (o instanceof NavigatorSection) {
    			NavigatorPanel playerPanel = panels.get(o);
            if (toNode) {
            		playerPanel.setExpandable(toNode);
            }
        } else {
        		Pair<JTree, NavigatorTreeModel> p = treeAndModelFor(o);
        		if (p.second != null) {
        	        DefaultMutableTreeNode node = p.second.findNodeFor(o, true);
        	        if (node != null) {
        	    		TreePath path = new TreePath(node.getPath());
        	        		if (toNode) {
        	        			expandAncestors(path);
        	        		}
        	    			if (select) {
        	    		        logger.debug("Setting selection to {}", path);
        	        			p.first.setSelectionPath(path);
        	        			rootType = rootOf(o);
        	            	panels.get(rootType).setExpandable(true);
        	            	p.first.scrollPathToVisible(path);
        	    			}
        	        }        	
        		}
        }
    }

    /**
     * Collects the path and all its ancestors, prepending each parent so the list runs root first,
     * then expands each one from the top down in the owning tree.
     */
    private void expandAncestors(TreePath path) {
    		NavigatorTreeModel model = modelForPath(path);
    		if (model != null) {
	        List<TreePath> ancestors = new ArrayList<TreePath>();
	
	        while (path != null) {
	            ancestors.add(0, path);
	            path = path.getParentPath();
	        }
	        
	        for (TreePath ancestor : ancestors) {
	        		model.getTree().expandPath(ancestor);
	        }
    		} else {
            logger.warn("Could not find tree model for path {}", path);
    		}
    }
    
    /**
     * Persists expanded and drill-down paths, then stores the active tree's selected path under
     * navigator.lastSelection. With no active section or no selection, the previously stored value
     * is kept.
     */
    @Override
    public void hide() {
        logger.debug("Saving navigator state");

        persistPaths();

        if (activeRoot != null) {
            JTree tree = trees.get(activeRoot);
            NavigatorTreeModel model = models.get(activeRoot);
            
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                String p = model.pathToString(path);
                logger.debug("serialized selected path as {}", p);
                preferences.getDataStore().set("navigator.lastSelection", p);
            }
        }
    }
    
    /**
     * Both lists are joined with ";". The expanded-paths key is written only when there is
     * something to store, while the drill-down key is set to null when empty, so show finds no
     * drill-downs after they were all turned off.
     */
    public void persistPaths() {
        List<String> expanded = serializeExpanded();
        List<String> drillDown = serializeDrillDowns();
        
        if (!expanded.isEmpty()) {
            String p = Joiner.on(";").join(expanded);
            logger.debug("serialized expanded paths as {}", p);
            preferences.getDataStore().set("navigator.expandedPaths", p);
        }
        
        if (!drillDown.isEmpty()) {
            String p = Joiner.on(";").join(drillDown);
            logger.debug("serialized drill-down paths as {}", p);
            preferences.getDataStore().set("navigator.drillDownPaths", p);
        } else {
            preferences.getDataStore().set("navigator.drillDownPaths", (String) null);
        }    	
    }
    
    /**
     * Serializes both the drill-down TreePaths and the folders still pending load, so a drilldown
     * whose node never appeared survives another hide/show cycle. An entry whose model cannot be
     * found becomes "", which deserializePath later turns into null because it lacks a leading
     * slash.
     */
    private List<String> serializeDrillDowns() {
        List<String> drillDown = new ArrayList<String>();

        if (!drillDownPaths.isEmpty()) {    	
            Iterables.addAll(
                    drillDown, 
                    Iterables.concat(
                        Iterables.transform(
                            drillDownPaths, 
                            
                            new Function<TreePath, String>() {
                                @Override
                                public String apply(TreePath path) {
                                    NavigatorTreeModel model = modelForPath(path);
                                    if (model != null) {
                                        return model.pathToString(path);
                                    } else {
                                        logger.warn("TreePath not recognized :" + path);
                                        return "";
                                    }
                                }
                            }), 
                        
                        Iterables.transform( 
                            pendingFolders, 
                            
                            new Function<ViewFolder, String>() {
                                @Override
                                public String apply(ViewFolder viewFolder) {
                                    NavigatorTreeModel model = modelFor(viewFolder);
                                    if (model != null) {
                                        return model.folderPathString(viewFolder);
                                    } else {
                                        logger.warn("ViewFolder not recognized :" + viewFolder);
                                        return "";
                                    }
                                }
    
                            })));
        }

        return drillDown;
	}

	/**
	 * For each section, keeps only the deepest expanded paths, because re-expanding a deep path in
	 * show also expands its ancestors, and adds the root path when the panel is expanded. Results
	 * from all sections go into one list.
	 */
	private List<String> serializeExpanded() {
        List<String> treePaths = new ArrayList<String>();
        
        for (NavigatorSection rootType : NavigatorSection.values()) {
            JTree tree = this.trees.get(rootType);
            NavigatorTreeModel model = models.get(rootType);
            NavigatorPanel panel = this.panels.get(rootType);
            
            // extract only those top-level paths which are currently open
            List<TreePath> topLevelPaths = new ArrayList<TreePath>();
            
            // getExpandedDescendants includes the root itself when expanded, and returns null when
            // the root is not expanded; the filter below removes the root entry.
            TreePath rootPath = new TreePath(model.getRootNode());
            Enumeration<TreePath> expandedOnes = tree.getExpandedDescendants(rootPath);
            
            if (expandedOnes != null) {
                Iterators.addAll(
                	topLevelPaths, 
                	Iterators.filter(
                        Iterators.forEnumeration(expandedOnes), 
                        new Predicate<TreePath>() {
    					@Override
    					public boolean apply(TreePath p) {
    						return !rootPath.equals(p);
    					}
                }));
            }
            
            // sort from deepest to shortest
            Collections.sort(topLevelPaths, new Comparator<TreePath>() {
                @Override
                public int compare(TreePath o1, TreePath o2) {
                    int l1 = o1.getPathCount();
                    int l2 = o2.getPathCount();
                    return l1 > l2 ? -1 : l1 < l2 ? 1 : 0;
                }
            });
            
            // keep only the deepest expanded paths, drop paths that have an expanded descendant already kept
            
            List<TreePath> ancestors = new ArrayList<TreePath>();
            
            // Skips a path that is an ancestor of one already kept. With R/A, R/A/B, R/A/B/C and
            // R/D expanded, the sorted order is R/A/B/C, R/A/B, R/D, R/A; R/A/B and R/A are
            // skipped, leaving R/A/B/C and R/D.
            nextPath:
            for (TreePath path : topLevelPaths) {
                if (ancestors.isEmpty()) {
                    ancestors.add(path);
                } else {
                    for (TreePath ancestor : ancestors) {
                        if (path.isDescendant(ancestor)) {
                            continue nextPath;
                        }
                    }
                    ancestors.add(path);
                }
            }
            
            // add root if expanded to distinguish expand/collapse state
            if (panel.isExpanded()) {
                ancestors.add(rootPath);
            }
            
            if (!ancestors.isEmpty()) {
            	Iterables.addAll(
            			treePaths, 
            			Iterables.transform(ancestors, 
            					// turn TreePaths into a list of serialized paths
            	    			new Function<TreePath, String>() {
            						@Override
            						public String apply(TreePath path) {
            			                return model.pathToString(path);
            						}
            	    		})
            	    	);
            }
        }

        return treePaths;
	}

    /**
     * Restores in three passes: expanded paths, then drill-downs, then the last selection. All run
     * with restoring set, so the selection listener tags events as RESTORE. The finally block
     * resets the flag even when the selection pass returns early.
     */
    @Override
    public void show() {
        restoring = true;
        
        try {
            logger.debug("Restoring navigator state");

            String tp = preferences.getDataStore().get("navigator.expandedPaths");
            if (tp != null) {
                logger.debug("restoring expanded paths {}", tp);

                String[] expandTreePaths = tp.split(";");
                for (String path : expandTreePaths) {
                    Object elem = deserializePath(path);
                    
                    if (elem != null) {
                        if (elem instanceof ProviderPath) {
                            ProviderPath providerPath = (ProviderPath) elem;
                            FileSystemProvider provider = providerPath.getProvider();
        
                            // When the provider is offline, its volume node is expanded now, and
                            // the full path is queued with {expand, no select} for applyPending.
                            if (!provider.isAvailable()) {
                                // expand the volume node so the expansion of the media/folder path is visible for reconnection
                                expandAndSelect(provider, true, false);
                                
                                // last element is used to decide between selection/expansion only
                                pendingRestores.add(Pair.of(providerPath, new Boolean[] { true, false }));
                                continue;
                            }
                        }
        
                        expandAndSelect(elem, true, false);
                    }
                }
            }
            
            // Drill-downs are added to the field directly, without toggleDrillDown, so no repaint
            // or clean-up of nested entries happens here.
            tp = preferences.getDataStore().get("navigator.drillDownPaths");
    		if (tp != null) {
    			logger.debug("restoring drilldown paths {}", tp);
    			
    			// This local array shadows the drillDownPaths field, which is why the field is
    			// reached through this below.
    			String[] drillDownPaths = tp.split(";");
    			for (String path : drillDownPaths) {
    				Object elem = deserializePath(path);
    				
                    if (elem != null) {
                        logger.debug("Restoring drilldown folder {} (type {})", elem, elem.getClass());
                        
                        NavigatorNode p = null;
                    		NavigatorTreeModel model = modelFor(elem);
                    		if (model != null) {
                                // A folder that is not yet in the tree is stashed in
                                // pendingFolders until onFolderLoaded sees it. Other unresolved
                                // entries, such as providers or sections without a node, are
                                // logged and dropped.
                                DefaultMutableTreeNode node = model.findNodeFor(elem, false);
                                if (node != null) {
                        			this.drillDownPaths.add(new TreePath(node.getPath()));
                        		} else if (elem instanceof ViewFolder) {
                        			logger.debug("Folder {} not loaded, stashing", elem);
                        			pendingFolders.add((ViewFolder) elem);
                        		} else {
                        			logger.warn("ignoring invalid drilldown path entry {} of type {}", path, elem.getClass());
                        		}
    	            	}
                    }
    			}
    		}
            
            tp = preferences.getDataStore().get("navigator.lastSelection");
            if (tp != null) {
                logger.debug("restoring selected paths {}", tp);

                Object elem = deserializePath(tp);
                
                if (elem != null) {
                    if (elem instanceof ProviderPath) {
                        ProviderPath providerPath = (ProviderPath) elem;
                        
                        // When the provider is offline, the selection is queued with {no expand,
                        // select}, and the return skips the rest of the restore; the finally block
                        // still clears restoring.
                        if (!providerPath.getProvider().isAvailable()) {
                            // postpone selection until model detects addition of node corresponding to provided FS path 
                            pendingRestores.add(Pair.of(providerPath, new Boolean[] { false, true }));
                            return;
                        }
                    }
                    expandAndSelect(elem, false, true);
                }
            }
        } finally {
            restoring = false;
        }
    }
    
    /**
     * Replays every queued restore whose provider equals the given one. Each entry is removed
     * through the iterator before expandAndSelect runs, so it is applied once, and entries for
     * other providers stay queued.
     */
    void applyPending(FileSystemProvider provider) {
        for (Iterator<Pair<ProviderPath, Boolean[]>> i = pendingRestores.iterator(); i.hasNext();) {
            Pair<ProviderPath, Boolean[]> pair = i.next();
            FileSystemProvider pp = pair.first.getProvider();
            
            if (pp.equals(provider)) {
                i.remove();
                
                expandAndSelect(
                		pair.first, 
                        pair.second[0], 
                        pair.second[1]);
            }
        }
    }
    
    /**
     * Acts only when the node was waiting in pendingFolders, matched by equals. It then looks up
     * the node's tree path and marks it as a drilldown.
     */
    void onFolderLoaded(NavigatorNode node) {
        if (pendingFolders.remove(node)) {
        	    logger.debug("Setting lazy-loaded folder {} to drilldown", node);
        	
        	    NavigatorTreeModel model = modelFor(node);
            drillDownPaths.add(new TreePath(model.findNodeFor(node, true).getPath()));
        }
    }
    
    /**
     * Parses "/SECTION[/first[/rest]]". "" or a string without a leading slash gives null, and an
     * unknown section name makes NavigatorSection.valueOf throw. A second segment that names a
     * JobsSection returns that section; otherwise it is looked up as a volume id. Example:
     * "/WORKSPACE/v1/a/b" splits into "WORKSPACE" and "v1/a/b", then into "v1" and "a/b", giving
     * ProviderPath(volume v1, Location.of("/", "a/b")). An unknown volume gives null.
     */
    Object deserializePath(String path) {
        if (!path.startsWith("/")) {
            return null;
        }
        
        // The limit of 2 keeps everything after the first slash in one piece, so folder paths
        // containing "/" stay intact.
        String[] parts = path.substring(1).split("/", 2);
        NavigatorSection rootType = NavigatorSection.valueOf(parts[0]);
        if (parts.length == 1) {
        		return rootType;
        }
        
        parts = parts[1].split("/", 2);
        try {
        	JobsSection section = JobsSection.valueOf(parts[0]);
        		return section;
        } catch (IllegalArgumentException e) {
	        FileSystemProvider provider = volumes.getVolume(parts[0]);
	        
	        if (provider == null) {
	            return null;
	        } else {
	            return parts.length == 1 ? provider 
	            		: new ProviderPath(provider, Location.of("/", parts[1])); 
	        }
        }
    }
    
    /**
     * DropMode.ON makes drops target existing nodes rather than positions between them. The
     * transfer handler is also added as a listener on the tree's drop target; if that target
     * refuses another listener, the exception is swallowed and only the handler is installed.
     */
    private void installDragDrop(JTree tree) {
        tree.setDragEnabled(true);
        tree.setDropMode(DropMode.ON);
        
    		NavigatorTransferHandler transferHandler = new NavigatorTransferHandler(tree, devices, volumes, eventBus, scheduler, mediaService, clipboard, actionFactory, preferences);
        tree.setTransferHandler(transferHandler);
        
        try {
            tree.getDropTarget().addDropTargetListener(transferHandler);
        } catch (TooManyListenersException ex) {
            // ignore
        }
        
        // disable 'cut' for navigator tree
        tree.getInputMap().put(KeyStroke.getKeyStroke("meta X"), "none");        
    }

    /**
     * The panel's header and body share one drop target, so both accept the same drops, and its
     * drop listener is a VisibilityListener bound to this panel.
     */
    private void installPanelDragDrop(NavigatorPanel playerPanel, NavigatorSection rootType) {
        JComponent panelComponent = (JComponent) playerPanel;
        
		NavigatorDropTarget dropTarget = new NavigatorDropTarget(panelComponent, rootType, devices, volumes, eventBus, scheduler, mediaService, clipboard, actionFactory, preferences);
        
        ((JComponent) playerPanel.getHeader()).setTransferHandler(dropTarget);
        ((JComponent) playerPanel.getBody()).setTransferHandler(dropTarget);
        try {
        		((JComponent) playerPanel.getHeader()).getDropTarget().addDropTargetListener(dropTarget);
            ((JComponent) playerPanel.getBody()).getDropTarget().addDropTargetListener(dropTarget);
        } catch (TooManyListenersException ex) {
            // ignore
        }
		dropTarget.setDropListener(new VisibilityListener(this, playerPanel));
    }
    
    private void installMouseHandler(JTree tree) {
        tree.addMouseListener(new TreeContextMenuListener(this, tree));
    }
	
    /**
     * Menu shown outside any node, with an add-to-workspace entry and a refresh-all entry.
     */
    protected JPopupMenu createBackgroundMenu() {
        JPopupMenu menu = new JPopupMenu();
        
        menu.add(actionFactory.getAction(AddToWorkspaceAction.class, Resources.getString("Navigator.Workspace.Actions.Add")));

        menu.add(actionFactory.getAction(RefreshAllAction.class));
        
        return menu;
    }

    /**
     * Builds the context menu for a volume node, with kind-specific volume actions first, then
     * folder, clipboard and toolbar entries. The drill-down toggle is added only for volumes that
     * are neither placeholders nor read-only.
     */
    private JPopupMenu buildMediaMenu(JTree tree, ViewVolume node) {
    		// Availability is read once when the menu is built; the toolbar selection lambda below
    		// uses this captured value, not the state at the time it runs.
    		boolean available = node.isAvailable();
    		
        FileSystemProvider provider = node.getProvider();
        
        JPopupMenu menu = new JPopupMenu();
        
        VolumeKind volumeType = provider.getKind();
        
        if (VolumeKind.WORKSPACE == volumeType) {
            menu.add(actionFactory.getAction(RemoveFromWorkspaceAction.class, provider));
            menu.add(actionFactory.getAction(RenameVolumeAction.class, provider));
            menu.addSeparator();
        } else if (VolumeKind.REMOVABLE_DEVICES == volumeType) {
            MountPoint mountPoint = devices.getMountPointForVolume(provider.getVolume());
            
            if (MediaTool.isDevelopmentMode()) {
            		menu.add(actionFactory.getAction(MountPointDebugAction.class, SwingUtilities.getWindowAncestor(tree), mountPoint));
            }
            
            // Eject is offered only for mount points that are not network mounts.
            if (!mountPoint.isNetwork()) {
                menu.add(actionFactory.getAction(EjectAction.class, mountPoint));
            }
            menu.add(actionFactory.getAction(VolumeLabelAction.class, mountPoint, provider));
            
            menu.addSeparator();
        }
        
        if (MediaTool.isDevelopmentMode()) {
            menu.add(new NodeAction(this, "Debug", node));
        }
        
        // The new-folder action gets the root folder's parent, and it is enabled only when the
        // root folder is writable; without a root folder the entry and its separator are left out.
        FolderEntry rootFolder = provider.getRootFolder();
        if (rootFolder != null) {
            NewFolderAction action = actionFactory.getAction(NewFolderAction.class, rootFolder.getParentFolder());
            action.setEnabled(rootFolder.isWritable());
            menu.add(action);
    
            menu.addSeparator();
        }
        
        menu.add(new TreeCopyAction(this, Resources.getString("Actions.Copy"), tree));
        menu.add(new TreePasteAction(this, Resources.getString("Actions.Paste"), tree));
        
        menu.add((ToolbarAction) actionFactory.getAction(ToolbarAction.class, (Selectable<Object>) 
        		() -> available ? new ListSelection<Object>(provider.getVolume().getMediaManager()) : new ListSelection<Object>()));
        
        if (!provider.isPlaceholder() && !provider.isReadOnly()) {
	        DrilldownToggleAction drilldownToggle = new DrilldownToggleAction(this, provider);
	        JCheckBoxMenuItem item = new JCheckBoxMenuItem(drilldownToggle);
	        // The check box starts ticked unless the toggle action reports drilldown as off for
	        // this provider.
	        item.setSelected(!drilldownToggle.isDrilldownOff());
	        menu.add(item);
        }
        
        if (MediaTool.isDevelopmentMode()) {
        	AbstractAction refreshAction = createRefreshAction(new ProviderPath(provider, Location.ROOT));
        	refreshAction.setEnabled(available);
        		menu.add(refreshAction);
        }
		
		return menu;    
    }

	/**
	 * Builds the context menu for a folder node. Folder actions appear only when the node still
	 * has a Folder, and a warning is logged when it does not. The multi-selection FolderAction
	 * entry does not depend on the Folder.
	 */
	private JPopupMenu buildFolderMenu(JTree tree, ViewFolder node) {
        JPopupMenu menu = new JPopupMenu();
        
        Folder folder = node.getFolder();
        
        if (folder != null) {
	        NewFolderAction action = actionFactory.getAction(NewFolderAction.class, folder);
	        action.setEnabled(node.isWritable());
	    		menu.add(action);
	    		menu.addSeparator();
	        
	        RenameFolderAction renameFolder = actionFactory.getAction(RenameFolderAction.class, folder);
	        renameFolder.setEnabled(node.isWritable());
	        menu.add(renameFolder);
	        
	        menu.add(new TreeCopyFallbackAction(this, Resources.getString("Actions.Copy"), tree));
	        menu.add(new TreePasteFallbackAction(this, Resources.getString("Actions.Paste"), tree));
        } else {
        	    logger.warn("folder displayed in tree does not exist: " + node.getPath());
        }
        
        // FolderAction is offered only when every selected path holds a ViewFolder; the first
        // other object ends the loop without adding the entry. Each folder is turned into its node
        // from the volume's MediaManager.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
	        boolean allFolders = true; 
	        List<Object> nodes = new ArrayList<Object>(paths.length);
            for (TreePath path : paths) {
            		Object userObject = DefaultMutableTreeNode.class.cast(path.getLastPathComponent()).getUserObject();
            		if (userObject instanceof ViewFolder) {
            			ViewFolder viewFolder = ViewFolder.class.cast(userObject);
            			nodes.add(viewFolder.getProvider().getVolume().getMediaManager().getNode(viewFolder.getPath()));
            		} else {
            			allFolders = false;
            			break;
            		}
            }
            if (allFolders) {
            		menu.add(actionFactory.getAction(FolderAction.class, new ListSelection<Object>(nodes)));
            }
        }
        
        if (folder != null) {
        	    menu.addSeparator();
	        		menu.add(actionFactory.getAction(ToolbarAction.class, 
	        				(Selectable<Object>) () -> new ListSelection<Object>(folder)));
			
			DrilldownToggleAction drilldownToggle = new DrilldownToggleAction(this, node);
	        JCheckBoxMenuItem item = new JCheckBoxMenuItem(drilldownToggle);
	        item.setSelected(!drilldownToggle.isDrilldownOff());
	        menu.add(item);
			
			if (MediaTool.isDevelopmentMode()) {
				menu.add(createRefreshAction(node.getProviderPath()));
			}
		}
        
        return menu;
	}
    
    /**
     * The rescan action is built for the given provider path and labelled with the localized
     * refresh text.
     */
    private AbstractAction createRefreshAction(ProviderPath providerPath) {
    		return new RescanAction(this, Resources.getString("Navigator.Actions.Refresh"), providerPath);
	}

	/**
	 * Rebuilds one folder: removes its node, clears the provider's index for that location, and
	 * marks the parent as not loaded before expanding it again, so its children are loaded fresh.
	 * An unknown model or node only logs a warning.
	 */
	private void refreshFolder(ProviderPath path) {
    		logger.debug("Refreshing {}", path);
        NavigatorTreeModel model = modelFor(path);
        if (model == null) {
            logger.warn("No model found for path to refresh {}", path);
            return;
        }
        
        DefaultMutableTreeNode node = model.findNodeFor(path, false);
        if (node == null) {
            logger.warn("No node found for path to refresh {}", path);
            return;
        }
        
        // The parent is read before removal because removeNodeFromParent detaches the node, after
        // which getParent would no longer return it.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        
        model.removeNodeFromParent(node);
        
        if (parent != null) {
        	    logger.debug("Clearing index for {}", path);
        	    path.getProvider().clearIndex(path.getPath());
        	    
        	    ((NavigatorNode) parent.getUserObject()).setLoaded(false);
        	    
            model.expandNode(parent, true, true);
        }
    }
    
    /**
     * Logs the tree and model state of the node for a path. The tree, model and node are used
     * without null checks, so it expects a path whose provider maps to a known section.
     */
    private void printDebugInfo(ProviderPath path) {
        logger.info("Debug info for {} (volume provider id {}):", path, path.getProvider().getId());
        
        Pair<JTree, NavigatorTreeModel> p = treeAndModelFor(path);
        
        NavigatorTreeModel model = p.second;
        JTree tree = p.first;
        
        DefaultMutableTreeNode node = model.findNodeFor(path, false);
        logger.info("   Model node for {} is {}", path, node);
        
        if (node != null) {
            logger.info("   Expanded state: {}", tree.isExpanded(new TreePath(model.getPathToRoot(node))));
            logger.info("   Num children: {}", node.getChildCount());
            logger.info("   Is leaf: {}", model.isLeaf(node));
            
            NavigatorNode n = (NavigatorNode) node.getUserObject();
            FolderEntry entry = n.getEntry();
            logger.info("   Children loaded: {}", n.isLoaded());
            logger.info("   Folder data last indexed: {}", entry.getCreatedDate());
            logger.info("   Folder data for children last indexed: {}", entry.getLastModifiedDate());
        }
    }
}
