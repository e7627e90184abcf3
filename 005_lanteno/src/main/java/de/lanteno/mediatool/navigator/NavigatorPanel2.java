package de.lanteno.mediatool.navigator;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import de.lanteno.base.CacheRecord;
import de.lanteno.config.Configuration;
import de.lanteno.core.BindingModule;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.context.MutableSelection;
import de.lanteno.core.context.Selection;
import de.lanteno.core.context.SelectionProvider;
import de.lanteno.core.diagnostics.Diagnostics;
import de.lanteno.core.events.EventBus;
import de.lanteno.core.events.ShutdownEvent;
import de.lanteno.core.features.AppContext;
import de.lanteno.core.prefs.PreferenceBatch;
import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.logging.LogSanitizer;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.events.MediaChangedEvent;
import de.lanteno.media.components.mediamanager.Feature;
import de.lanteno.media.components.mediamanager.FolderIndexingInfo;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MediaProviderEvent;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderCategory;
import de.lanteno.media.components.mediamanager.ProviderLocation;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.actions.ClearCacheRecursiveAction;
import de.lanteno.mediatool.actions.FileSystemStatsAction;
import de.lanteno.mediatool.actions.OffloadMediaAction;
import de.lanteno.mediatool.actions.PasteAndRenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.browse.PanelFactory;
import de.lanteno.mediatool.browse.actions.AssignMetadataPresetAction;
import de.lanteno.mediatool.browse.actions.FolderDetailsAction;
import de.lanteno.mediatool.browse.actions.ShowInFileManagerAction;
import de.lanteno.mediatool.events.DrillDownChangedEvent;
import de.lanteno.mediatool.events.FolderCreatedEvent;
import de.lanteno.mediatool.events.FolderUpdatedEvent;
import de.lanteno.mediatool.fileops.DeleteAction;
import de.lanteno.mediatool.folders.NewFolderAction;
import de.lanteno.mediatool.folders.RenameFolderAction;
import de.lanteno.mediatool.importmetadata.DelegatingMetadataImportAction;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.navigator.actions.ClearWorkspaceAction;
import de.lanteno.mediatool.navigator.actions.DeviceInfoAction;
import de.lanteno.mediatool.navigator.actions.EjectDeviceAction;
import de.lanteno.mediatool.navigator.actions.RemoveFromViewAction;
import de.lanteno.mediatool.navigator.actions.RemoveOthersFromViewAction;
import de.lanteno.mediatool.navigator.actions.ToggleDrilldownAction;
import de.lanteno.mediatool.volumesettings.VolumeSettingsAction;
import de.lanteno.mediatool.places.BrowseView;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.mediatool.services.ProductFeature;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.swing.ActionCheckBoxMenuItem;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.ScrollableTree;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.UiColors;
import de.lanteno.ui.actions.ActionConstants;
import de.lanteno.ui.places.EventPublisher;
import de.lanteno.ui.places.Place;
import de.lanteno.ui.places.ViewChangedEvent;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NavigatorPanel2 implements NavigatorModel {

    private final AppContext features;
    private final EventBus eventBus;
    private final Scheduler scheduler;
    final ApplicationContext preferences;
    final MetadataCache mediaLibrary;
    private final MediaItemService fileIndex;
    final ProviderRegistry volumeRegistry;
    private final MountPointRegistry volumeLookup;
    private final EventPublisher placeState;
    private final PathResolver pathSerializer;
    private final Configuration config;
    private final SwingApplication injector;

    /**
     * A path counts as drilled down when it equals or lies below one of these entries.
     */
    private final Set<TreePath> drillDownPaths = new HashSet<>();
    final Set<TreePath> selectedPaths = Sets.newHashSet();
    final Logger log = LoggerFactory.getLogger(NavigatorModel.class);
    final Map<NavigatorSection, JTree> trees = new HashMap<>();
    private final Map<NavigatorSection, NavigatorTreeModel> models;
    private final Map<NavigatorSection, NavigatorPanel> panels;
    /**
     * The section whose tree held the last non-null selection; it stays null until a selection is
     * made.
     */
    private NavigatorSection activeCategory;
    /**
     * Locations waiting for their provider to load, each with {expand, select} flags for
     * revealItem.
     */
    private final List<CacheRecord<ProviderLocation, Boolean[]>> pendingExpansions;

    /**
     * Ghost nodes persisted in preferences but currently not part of the model, identified by the {@link ViewFolder}
     * that represents them.
     */
    private final Set<ViewFolder> stashedFolders;

    JPanel panel;
    Folder folder;
    /**
     * Set while other trees are cleared, so their selection events are ignored.
     */
    protected boolean suppressSelection;
    /**
     * True only while restoreState runs.
     */
    private boolean restoring;

    private final ToggleDrilldownAction drillDownAction;
    final MutableSelection<TreePath> selectionTracker = new MutableSelection<>();

    @Inject
    public NavigatorPanel2(AppContext features, EventBus eventBus, Scheduler scheduler,
            ApplicationContext preferences, MetadataCache mediaLibrary, MediaItemService fileIndex,
            ProviderRegistry volumeRegistry, MountPointRegistry volumeLookup, EventPublisher placeState,
            PathResolver pathSerializer, Configuration config, SwingApplication injector) {

        this.models = new HashMap<>();
        this.panels = new HashMap<>();
        this.pendingExpansions = new ArrayList<>();
        this.stashedFolders = new HashSet<>();

        this.features = features;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
        this.preferences = preferences;
        this.mediaLibrary = mediaLibrary;
        this.fileIndex = fileIndex;
        this.volumeRegistry = volumeRegistry;
        this.volumeLookup = volumeLookup;
        this.placeState = placeState;
        this.pathSerializer = pathSerializer;
        this.config = config;
        this.injector = injector;

        this.drillDownAction = new ToggleDrilldownAction(injector, this, this.eventBus);
    }

    @Override
    public SelectionProvider<TreePath> getSelectedPaths() {
        return selectionTracker;
    }

    /**
     * The section is taken from the user object of the path's first node, and the component
     * returned is that section's JTree.
     */
    @Override
    public Optional<JComponent> findPanel(TreePath node) {
        if (node == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(getTreeAndModel(((DefaultMutableTreeNode) node.getPathComponent(0)).getUserObject())).map(p -> (JComponent) p.first);
    }

    /**
     * A drop is accepted only on a node at or below a drill-down entry.
     */
    @Override
    public boolean canAcceptDrop(MediaProvider dropProvider, FsPath dropTarget) {

        NavigatorTreeModel model = getModelOf(dropProvider);
        if (model == null) {
            return false;
        }
        ProviderLocation path = new ProviderLocation(dropProvider, dropTarget);
        DefaultMutableTreeNode node = model.findNode(path, true);
        if (node == null) {
            log.debug("no tree node found for path {}", path);
            return false;
        }
        return isExpanded(new TreePath(node.getPath()));
    }

    /**
     * Toggles drill-down for path and returns the new state. When path lies at or below a
     * drill-down entry, every entry covering it is removed. Otherwise entries below path are
     * dropped and path is added, so activating leaves no entry nested under the new one.
     */
    @Override
    public boolean isDrillDown(TreePath path) {

        boolean nowIsDrillDown;
        if (isExpanded(path)) {
            log.debug("Deactivating drilldown for {}", path);
            // Removes each entry that is path itself or an ancestor of it. Turning drill-down off
            // on a node below a drill-down folder therefore switches off the whole branch, not
            // only that row.
            for (Iterator<TreePath> i = drillDownPaths.iterator(); i.hasNext();) {
                TreePath drillDownPath = i.next();
                if (drillDownPath.isDescendant(path)) {
                    log.trace("removing drill-down path {}", path);
                    i.remove();
                }
            }
            nowIsDrillDown = false;
        } else {
            log.debug("Activating drilldown for {}", path);
            removeDrillDown(path);
            drillDownPaths.add(path);
            nowIsDrillDown = true;
        }

        NavigatorTreeModel model = getModelFor(path);
        if (model != null) {
            model.getTree().repaint();
        }
        Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (userObject instanceof ViewNode) {
            eventBus.post(new DrillDownChangedEvent((ViewNode) userObject, nowIsDrillDown));
        }
        return nowIsDrillDown;
    }

    /**
     * Drops every entry that equals path or lies below it.
     */
    void removeDrillDown(TreePath path) {
        drillDownPaths.removeIf(path::isDescendant);
    }

    boolean isDrillDown2(TreePath path) {
        return drillDownPaths.contains(path);
    }

    /**
     * True when path equals a drill-down entry or lies below one; isDrillDown2 matches only the
     * entry itself.
     */
    @Override
    public boolean isExpanded(TreePath path) {
        return drillDownPaths.stream().anyMatch(p -> p.isDescendant(path));
    }

    /**
     * Available volumes and folders can be selected; the root node and unavailable volumes can't.
     */
    @Override
    public boolean isSelectable(TreePath path) {

        if (path == null) {
            log.debug("No selection in tree, disabling drilldown button");
            return false;
        }

        Object selectedObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (selectedObject == null) {
            // the empty non-selectable root node is selected
            log.debug("No selected object, disabling drilldown button");
            return false;
        }

        return selectedObject instanceof ViewVolume && ((ViewVolume) selectedObject).isAvailable() || selectedObject instanceof ViewFolder;
    }

    @Override
    public boolean isRemovable(TreePath path) {
        if (path == null) {
            return false;
        }

        return selectedPaths.contains(path);
    }

    /**
     * Builds both section trees into one panel and subscribes to events. The panel must be created
     * before buildTree, which adds each section panel to it.
     */
    @Override
    public JComponent createPanel(Component parent) {

        this.panel = new JPanel(new FlexLayout());
        panel.setBackground(Theme.DARK_30);
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.SEPARATOR));

        this.buildTree(NavigatorSection.WORKSPACE);
        this.buildTree(NavigatorSection.REMOVABLE_DEVICES);

        // The insert listener is attached before populate so it receives the nodes that populate
        // adds.
        TreeNodeInsertListener insertListener = new TreeNodeInsertListener(this);
        NavigatorTreeModel workspaceModel = getModelOf(NavigatorSection.WORKSPACE);
        Objects.requireNonNull(workspaceModel).addTreeModelListener(insertListener);
        workspaceModel.populate();

        NavigatorTreeModel removableDeviceModel = getModelOf(NavigatorSection.REMOVABLE_DEVICES);
        Objects.requireNonNull(removableDeviceModel).addTreeModelListener(insertListener);
        removableDeviceModel.populate();

        this.eventBus.subscribe(new ProviderEventHandler(this), MediaProviderEvent.class);
        this.eventBus.subscribe(new MediaChangedHandler(this), MediaChangedEvent.class);
        this.eventBus.subscribe(new FolderCreatedHandler(this), FolderCreatedEvent.class);
        this.eventBus.subscribe(new FolderUpdatedHandler(this), FolderUpdatedEvent.class);

        // Mirrors place changes into the trees. It reselects only when the place's location
        // differs from the current selection, which keeps place and selection from bouncing back
        // and forth.
        this.eventBus.subscribe(evt -> {
            if (evt.getPlace() instanceof BrowseView browse) {
                Object placePointer = pathSerializer.resolvePath(browse.getPath());

                NavigatorSection category = pathSerializer.parseRoot(browse.getPath());
                if (category == null) {
                    return;
                }
                JTree targetTree = this.trees.get(category);

                TreePath currentSelectionPath = targetTree.getSelectionPath();
                DefaultMutableTreeNode selection = currentSelectionPath != null ? (DefaultMutableTreeNode) currentSelectionPath.getLastPathComponent()
                        : null;

                // A provider becomes its root location so it compares against what locationOf
                // returns for the selected node.
                if (placePointer instanceof MediaProvider) {
                    placePointer = new ProviderLocation((MediaProvider) placePointer, FsPath.ROOT);
                }

                // With no current selection, pathChanged stays true. The null check below then
                // keeps a place that resolves to nothing from revealing anything.
                boolean pathChanged = true;
                if (placePointer != null && selection != null) {
                    if (placePointer instanceof NavigatorSection) {
                        pathChanged = (selection.getUserObject() != null ? !selection.getUserObject().equals(placePointer) : true);
                    } else {
                        ProviderLocation selectedPath = locationOf(selection.getUserObject());
                        pathChanged = selectedPath != null ? !selectedPath.equals(placePointer) : true;
                    }
                }
                if (pathChanged && placePointer != null) {
                    log.debug("Changing selection to new place {}", evt.getPlace());
                    revealItem(placePointer, false, true);
                } else {
                    log.debug("Ignoring place change to {}", evt.getPlace());
                }

            } else {
                // Any other place clears the last active tree. The resulting null selection posts
                // no NOWHERE, because the current place isn't a BrowseView.
                if (this.activeCategory != null) {
                    this.trees.get(this.activeCategory).clearSelection();
                }
            }
        }, ViewChangedEvent.class);

        // State is written on shutdown.
        this.eventBus.subscribe(e -> this.saveState(), ShutdownEvent.class);

        // The debug key binding exists only in development mode.
        if (MediaTool.isDevelopmentMode()) {
            final String actionMapKey = "showDebugInfo";
            final String args = "navigator.debug.path";
            final DebugInfoAction debugInfoAction = new DebugInfoAction(this, "Debug Info");
            this.trees.values().forEach(tree -> {
                tree.getActionMap().put(actionMapKey, debugInfoAction);
                tree.getInputMap().put(KeyStroke.getKeyStroke("control alt D"), actionMapKey);
            });
        }

        return this.panel;
    }

    /**
     * Creates the tree, model and section panel for category and registers them in trees, models
     * and panels. The panel field must already be set.
     */
    private void buildTree(NavigatorSection category) {

        JTree tree = new ScrollableTree();
        NavigatorTreeModel model = new NavigatorTreeModel(category, tree, this, this.volumeRegistry, this.eventBus, this.preferences.getPreferences(), this.injector);

        tree.setName(model.getCategory().name());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new NavigatorCellRenderer(this, this.eventBus));
        // The row height goes through ScaleUtils so it follows display scaling.
        tree.setRowHeight((int) DpiScaler.scale(21.599998F));
        tree.setModel(model);
        tree.setRootVisible(false);
        tree.setOpaque(true);
        this.configureDragAndDrop(tree);
        installPopupMenu(tree);
        tree.addTreeWillExpandListener(new TreeWillExpandHandler(this, model));
        // Keeps selectionTracker, activeCategory and the current place in step with this tree's
        // selection. Selecting here clears all other trees, so at most one section holds a
        // selection.
        tree.addTreeSelectionListener(evt -> {

            // Set while the other trees are cleared below, so their null-selection events don't
            // reset the place or the tracker.
            if (this.suppressSelection) {
                return;
            }

            log.debug("Selection changed to {}", evt.getNewLeadSelectionPath());
            tree.repaint();
            TreePath selection = evt.getNewLeadSelectionPath();
            this.selectionTracker.set(selection != null ? new Selection<>(selection) : new Selection());

            if (selection == null) {
                if (!this.restoring) {
                    // unselecting current tree
                    if (this.placeState.getCurrentPlace() instanceof BrowseView) {
                        // only reset the place if it's still a navigator place
                        SwingUtilities.invokeLater(() -> {
                            // Rechecked on a later event-dispatch pass, so a selection made right
                            // after this deselection keeps the place.
                            if (tree.getSelectionPath() == null) {
                                log.debug("Going NOWHERE!");
                                this.placeState.goTo(Place.NOWHERE);
                            }
                        });
                    }
                }
                return;
            }

            this.selectionTracker.set(new Selection<>(selection));

            this.activeCategory = category;

            // unselect all other trees
            this.suppressSelection = true;
            // clearSelection on the other trees fires their listeners with a null path, which
            // suppressSelection short-circuits.
            for (Map.Entry<NavigatorSection, JTree> treeEntry : this.trees.entrySet()) {
                if (treeEntry.getKey() != category) {
                    treeEntry.getValue().clearSelection();
                }
            }
            this.suppressSelection = false;

            // While restoring, a selection only updates the tracker and the active section; no
            // place change is posted.
            if (this.restoring) {
                return;
            }

            // The isSameAs check stops a loop with the ViewChangedEvent handler, which reselects
            // on place changes.
            BrowseView browse = new BrowseView(model.toPathString(selection));
            if (!browse.isSameAs(this.placeState.getCurrentPlace())) {
                this.placeState.goTo(browse);
            }
        });

        tree.addFocusListener(new TreeFocusHandler(this, tree));

        NavigatorPanel navigatorPanel = PanelFactory.getInstance().create(category);

        this.configureTransfer(navigatorPanel, category);
        navigatorPanel.setTree(tree);

        // set panel to locked if there are no volumes
        model.addTreeModelListener(new PanelLockUpdater(this, model, navigatorPanel));
        navigatorPanel.setLocked(model.getRootNode() == null || model.getRootNode().getChildCount() == 0);

        tree.addComponentListener(new TreeResizeHandler(this));
        tree.addTreeExpansionListener(new TreeExpansionHandler(this));

        // store tree in map for later access
        this.trees.put(category, tree);
        this.models.put(category, model);
        this.panels.put(category, navigatorPanel);

        this.panel.add((Component) navigatorPanel);
    }

    private ProviderLocation locationOf(Object node) {
        if (node instanceof MediaProvider) {
            return new ProviderLocation((MediaProvider) node, FsPath.ROOT);
        } else if (node instanceof ViewNode) {
            return ((ViewNode) node).getKey();
        }
        return null;
    }

    private NavigatorTreeModel getModelOf(Object node) {
        NavigatorSection category = node instanceof NavigatorSection ? ((NavigatorSection) node) : this.getCategoryOf(node);
        return category != null ? this.models.get(category) : null;
    }

    private CacheRecord<JTree, NavigatorTreeModel> getTreeAndModel(Object node) {
        NavigatorSection category = this.getCategoryOf(node);
        return category != null ? CacheRecord.of(this.trees.get(category), this.models.get(category)) : null;
    }

    /**
     * Compares the path's first component by identity with each model's root node, so only paths
     * built from a model's own nodes are found.
     */
    final NavigatorTreeModel getModelFor(TreePath path) {
        if (path != null && path.getPathCount() > 0) {
            Object root = path.getPathComponent(0);
            for (NavigatorTreeModel model : this.models.values()) {
                if (root == model.getRootNode()) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Maps providers, folders, locations and sections to their NavigatorSection; any other object,
     * including null, yields null. The switch has no default, so a new ProviderCategory constant
     * won't compile until it is mapped here.
     */
    private NavigatorSection getCategoryOf(Object node) {
        ProviderCategory nodeCategory;
        if (node instanceof MediaProvider) {
            nodeCategory = ((MediaProvider) node).getCategory();
        } else if (node instanceof ViewFolder) {
            nodeCategory = ((ViewFolder) node).getProvider().getCategory();
        } else if (node instanceof ProviderLocation) {
            nodeCategory = ((ProviderLocation) node).getProvider().getCategory();
        } else if (node instanceof NavigatorSection) {
            return ((NavigatorSection) node);
        } else {
            return null;
        }

        return switch (nodeCategory) {
            case WORKSPACE -> NavigatorSection.WORKSPACE;
            case REMOVABLE_DEVICES -> NavigatorSection.REMOVABLE_DEVICES;
        };
    }

    /**
     * Only posts a BrowseView place, and the tree selection then follows through the
     * ViewChangedEvent handler. A section throws IllegalArgumentException.
     */
    public void navigateTo(Object node) {

        if (node instanceof NavigatorSection) {
            throw new IllegalArgumentException("Can't go to a category");
        }

        CacheRecord<JTree, NavigatorTreeModel> treeAndModel = this.getTreeAndModel(node);
        if (treeAndModel != null && treeAndModel.second != null) {
            DefaultMutableTreeNode treeNode = treeAndModel.second.findNode(node, true);
            if (treeNode != null) {
                TreePath nodePath = new TreePath(treeNode.getPath());
                this.placeState.goTo(new BrowseView(treeAndModel.second.toPathString(nodePath)));
            }
        }
    }

    public void showItem(Object node, boolean expand) {
        this.revealItem(node, expand, false);
    }

    /**
     * For a section, only its panel is expanded or collapsed. For any other object, its node is
     * found, optionally opened along with its ancestors, and optionally selected. Objects with no
     * section throw NullPointerException.
     */
    private void revealItem(Object node, boolean expand, boolean select) {
        log.debug("Showing {}, expand={}, select={}", node, expand, select);
        if (node instanceof NavigatorSection) {
            this.panels.get((NavigatorSection) node).setExpanded(expand);
        } else {
            CacheRecord<JTree, NavigatorTreeModel> treeAndModel = Objects.requireNonNull(this.getTreeAndModel(node));
            if (treeAndModel.second != null) {
                DefaultMutableTreeNode treeNode = treeAndModel.second.findNode(node, true);
                if (treeNode != null) {
                    TreePath nodePath = new TreePath(treeNode.getPath());
                    if (expand) {
                        this.expandAncestors(nodePath);
                    }
                    if (select) {
                        log.debug("Setting selection to {}", nodePath);
                        // find tree that applies to the provider and divert the selection there
                        treeAndModel.first.setSelectionPath(nodePath);

                        NavigatorSection category = this.getCategoryOf(node);
                        // The section panel is expanded before scrolling so the selected row can
                        // be shown.
                        this.panels.get(category).setExpanded(true);
                        treeAndModel.first.scrollPathToVisible(nodePath);

                        if (!treeAndModel.first.hasFocus()) {
                            treeAndModel.first.requestFocusInWindow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands every path from the root down to path, path itself included.
     */
    private void expandAncestors(TreePath path) {
        NavigatorTreeModel model = this.getModelFor(path);
        if (model != null) {

            List<TreePath> paths = new ArrayList<>();
            TreePath current = path;
            while (current != null) {
                paths.addFirst(current);
                current = current.getParentPath();
            }

            for (TreePath treePath : paths) {
                model.getTree().expandPath(treePath);
            }

        } else {
            log.warn("Could not find tree model for path {}", path);
        }
    }

    /**
     * Returns how many levels above dropLocation the nearest node visible in the tree lies. The
     * result is 0 when the target itself is visible, -1 when it is visible and already selected,
     * and Integer.MAX_VALUE when there is no tree or model for the section. Example: dropping on
     * a/b/c while only a/b is visible walks up once and returns 1.
     */
    @Override
    public int getDropOperation(ProviderLocation dropLocation) {

        DefaultMutableTreeNode dropNode = null;
        int upLevel = Integer.MAX_VALUE;
        NavigatorSection category = this.getCategoryOf(dropLocation);
        JTree tree = this.trees.get(category);
        NavigatorTreeModel model = this.models.get(category);
        if (tree != null && model != null) {
            int distance = 0;
            while (dropLocation != null) {
                dropNode = model.findNode(dropLocation, true);
                if (dropNode != null) {
                    TreePath dropPath = new TreePath(model.getPathToRoot(dropNode));
                    // node is visible in tree
                    if (tree.isVisible(dropPath)) {
                        upLevel = distance == 0 && tree.isPathSelected(dropPath) ? distance - 1 : distance;
                        break;
                    }
                }
                ++distance;
                dropLocation = dropLocation.getParent();
            }

            // This is reached when no location on the way up was visible. dropNode then holds the
            // lookup for the topmost location tried, so a non-null value returns the number of
            // levels walked instead of Integer.MAX_VALUE.
            if (upLevel == Integer.MAX_VALUE && dropNode != null) {
                upLevel = distance;
            }
        }

        return upLevel;
    }

    @Override
    public void reload() {
        this.trees.get(NavigatorSection.WORKSPACE).requestFocusInWindow();
    }

    /**
     * Writes tree state, panel states and the selected path in one PreferenceBatch. An IOException
     * is logged and not rethrown.
     */
    @Override
    public void saveState() {
        // save tree state
        log.debug("Saving navigator state");
        try (PreferenceBatch nkv = PreferenceBatch.open(this.preferences.getPreferences())) {

            this.saveTreeState(nkv);

            nkv.put("navigator.panelStates", String.join(",", this.getPanelStates()));

            if (this.activeCategory != null) {
                JTree currentTree = this.trees.get(this.activeCategory);
                NavigatorTreeModel model = this.models.get(this.activeCategory);
                TreePath selectedPath = currentTree.getSelectionPath();
                if (selectedPath != null) {
                    String resolvedLocation = model.toPathString(selectedPath);
                    log.debug("serialized selected path as {}", resolvedLocation);
                    nkv.put("navigator.lastSelection", resolvedLocation);
                }
            }

        } catch (IOException e) {
            log.error("Error saving navigator state", e);
        }
    }

    /**
     * Returns one entry per NavigatorSection in enum order, prefixed with "!" when that panel is
     * collapsed, e.g. WORKSPACE and !REMOVABLE_DEVICES. Every section must have a panel, or this
     * throws NullPointerException.
     */
    private String[] getPanelStates() {
        NavigatorSection[] allCategories = NavigatorSection.values();
        String[] states = new String[allCategories.length];
        for (int i = 0; i < allCategories.length; i++) {
            NavigatorSection section = allCategories[i];
            NavigatorPanel panel = this.panels.get(section);
            states[i] = panel.isExpanded() ? section.name() : "!" + section.name();
        }
        return states;
    }

    /**
     * Both lists are joined with ";", so a path string that itself contains ";" would be split
     * into separate entries on restore.
     */
    private void saveTreeState(PreferenceStore nkv) {

        List<String> locations = this.getExpandedPaths();
        List<String> drillDownPaths = this.getDrillDownPaths();

        // With no expanded path this key is left unwritten and keeps its previously stored value,
        // whereas the drill-down key below is cleared with null.
        if (!locations.isEmpty()) {
            String resolvedLocations = Joiner.on(";").join(locations);
            log.debug("serialized expanded paths as {}", resolvedLocations);
            nkv.put("navigator.expandedPaths", resolvedLocations);
        }

        if (!drillDownPaths.isEmpty()) {
            String resolvedLocations = Joiner.on(";").join(drillDownPaths);
            log.debug("serialized drill-down paths as {}", resolvedLocations);
            nkv.put("navigator.drillDownPaths", resolvedLocations);
        } else {
            nkv.put("navigator.drillDownPaths", (String) null);
        }
    }

    /**
     * Live drill-down paths and stashed folders go into one list, so ghost entries whose folder
     * never loaded survive another save. Stashed folders are written only when at least one live
     * drill-down path exists. An entry whose model can't be found becomes an empty string in the
     * list.
     */
    private List<String> getDrillDownPaths() {

        List<String> drillDownLocations = new ArrayList<>();
        if (!this.drillDownPaths.isEmpty()) {
            Iterables.addAll(drillDownLocations, Iterables.concat(Iterables.transform(this.drillDownPaths, t -> {
                NavigatorTreeModel model = this.getModelFor(t);
                if (model != null) {
                    return model.toPathString(t);
                } else {
                    log.warn("TreePath not recognized :{}", t);
                    return "";
                }
            }), Iterables.transform(this.stashedFolders, f -> {
                NavigatorTreeModel model = this.getModelOf(f);
                if (model != null) {
                    return model.getFolderPath(f);
                } else {
                    log.warn("ViewFolder not recognized :{}", f);
                    return "";
                }
            })));
        }
        return drillDownLocations;
    }

    /**
     * Collects, per section, only the deepest expanded paths, since expanding one of them on
     * restore also opens all its ancestors. Example: with A, A/B, A/B/C and D expanded, only A/B/C
     * and D are kept. Every NavigatorSection value needs a tree and a model here, or this throws
     * NullPointerException.
     */
    private List<String> getExpandedPaths() {

        List<String> locations = new ArrayList<>();

        // include only maximal paths
        for (NavigatorSection category : NavigatorSection.values()) {

            JTree tree = this.trees.get(category);
            NavigatorTreeModel model = this.models.get(category);

            List<TreePath> currentPaths = new ArrayList<>();
            TreePath rootPath = new TreePath(model.getRootNode());
            Enumeration<TreePath> expanded = tree.getExpandedDescendants(rootPath);

            if (expanded != null) {
                Iterators.addAll(currentPaths, Iterators.filter(Iterators.forEnumeration(expanded), n -> !rootPath.equals(n)));
            }

            // sort by longest paths first
            currentPaths.sort((a, b) -> {
                int lengthA = a.getPathCount();
                int lengthB = b.getPathCount();
                return Integer.compare(lengthB, lengthA);
            });

            List<TreePath> maximal = new ArrayList<>();
            for (TreePath candidate : currentPaths) {
                if (maximal.isEmpty()) {
                    maximal.add(candidate);
                } else {
                    boolean isChild = false;
                    for (TreePath accepted : maximal) {
                        // candidate.isDescendant(accepted) is true when accepted lies below
                        // candidate. So isChild marks a candidate that is an ancestor of a kept
                        // path, and such candidates are dropped.
                        if (candidate.isDescendant(accepted)) {
                            isChild = true;
                            break;
                        }
                    }
                    if (!isChild) {
                        maximal.add(candidate);
                    }
                }
            }

            if (!maximal.isEmpty()) {
                Iterables.addAll(locations, Iterables.transform(maximal, model::toPathString));
            }
        }

        return locations;
    }

    /**
     * Reapplies stored panel states, expanded paths and drill-down paths, then the selection of
     * the current BrowseView place. Locations whose provider is not loaded yet are queued in
     * pendingExpansions and replayed by restorePendingFor.
     */
    @Override
    public void restoreState() {

        // While this flag is set, the tree selection listener neither changes the place nor goes
        // to Place.NOWHERE. The finally block resets it even when restoring throws.
        this.restoring = true;
        try {

            log.debug("Restoring navigator state");

            String panelStates = this.preferences.getPreferences().get("navigator.panelStates");
            if (!Strings.isNullOrEmpty(panelStates)) {
                // A leading "!" marks a collapsed panel. NavigatorSection.valueOf throws for names
                // not in the enum, and the catch turns that into a warning.
                for (String section : panelStates.split(",")) {
                    boolean expanded = true;
                    if (section.startsWith("!")) {
                        expanded = false;
                        section = section.substring(1);
                    }
                    try {
                        this.showItem(NavigatorSection.valueOf(section), expanded);
                    } catch (Exception e) {
                        // an unknown category name in the stored setting is skipped
                        log.warn("Exception deserializing category {}", section);
                    }
                }
            }

            String serializedExpandedPaths = this.preferences.getPreferences().get("navigator.expandedPaths");
            if (serializedExpandedPaths != null) {
                log.debug("restoring expanded paths {}", serializedExpandedPaths);

                for (String providerLocation : serializedExpandedPaths.split(";")) {
                    Object node = this.pathSerializer.resolvePath(providerLocation);
                    if (node != null) {
                        if (node instanceof ProviderLocation) {
                            MediaProvider provider = ((ProviderLocation) node).getProvider();
                            // The provider row is opened now, and the location itself is queued
                            // with {true, false}. These match revealItem's expand and select
                            // parameters by index.
                            if (!provider.isLoaded()) {

                                this.showItem(provider, true);

                                this.pendingExpansions.add(CacheRecord.of((ProviderLocation) node, new Boolean[]{ true, false }));
                                continue;
                            }
                        }

                        // Sections are skipped because showItem with expand=true would reopen a
                        // panel whose collapsed state was just restored.
                        if (!(node instanceof NavigatorSection)) {
                            this.showItem(node, true);
                        }
                    }
                }
            }

            String serializedDrillDownPaths = this.preferences.getPreferences().get("navigator.drillDownPaths");
            if (serializedDrillDownPaths != null) {
                log.debug("restoring drilldown paths {}", serializedDrillDownPaths);

                for (String folderPath : serializedDrillDownPaths.split(";")) {
                    Object node = this.pathSerializer.resolvePath(folderPath);
                    if (node != null) {
                        log.debug("Restoring drilldown folder {} (type {})", node, node.getClass());

                        NavigatorTreeModel model = this.getModelOf(node);
                        if (model != null) {
                            // A node not yet in the model is kept as a stashed folder only when it
                            // resolves to a ViewFolder. activateLazyFolder turns it into a
                            // drill-down path once its node exists.
                            DefaultMutableTreeNode treeNode = model.findNode(node, false);
                            if (treeNode != null) {
                                // Added without pruning nested entries, unlike in isDrillDown.
                                this.drillDownPaths.add(new TreePath(treeNode.getPath()));
                            } else if (node instanceof ViewFolder) {
                                log.debug("Folder {} not loaded, stashing", node);
                                this.stashedFolders.add(((ViewFolder) node));
                            } else {
                                log.warn("ignoring invalid drilldown path entry {} of type {}", LogSanitizer.sanitize(folderPath), node.getClass());
                            }
                        }
                    }
                }
            }

            // Only a BrowseView place carries a selection to restore.
            Place currentPlace = this.placeState.getCurrentPlace();
            if (!(currentPlace instanceof BrowseView)) {
                return;
            }

            String serializedLastSelectedpath = ((BrowseView) currentPlace).getPath();
            if (serializedLastSelectedpath == null) {
                return;
            }

            log.debug("restoring selected paths {}", serializedLastSelectedpath);

            Object selection = this.pathSerializer.resolvePath(serializedLastSelectedpath);
            if (selection == null) {
                return;
            }

            // Queued like the expanded paths above, here with {false, true} so the replay selects
            // without expanding.
            if (selection instanceof ProviderLocation && !((ProviderLocation) selection).getProvider().isLoaded()) {
                this.pendingExpansions.add(CacheRecord.of((ProviderLocation) selection, new Boolean[]{ false, true }));
            } else {
                this.revealItem(selection, false, true);
            }

        } finally {
            this.restoring = false;
        }
    }

    /**
     * Replays and removes every queued entry for provider, while entries of other providers stay
     * queued. Each entry is removed before its reveal, so it is applied once.
     */
    void restorePendingFor(MediaProvider provider) {

        for (Iterator<CacheRecord<ProviderLocation, Boolean[]>> iter = this.pendingExpansions.iterator(); iter.hasNext();) {
            CacheRecord<ProviderLocation, Boolean[]> record = iter.next();

            if (!record.first.getProvider().equals(provider)) {
                continue;
            }

            iter.remove();

            this.revealItem(record.first, record.second[0], record.second[1]);
        }
    }

    /**
     * Acts only on folders stashed by restoreState; the removal both checks and consumes the
     * entry. A stashed folder whose model or node can't be found is dropped from the stash with
     * only a warning.
     */
    void activateLazyFolder(ViewNode folder) {
        if (this.stashedFolders.remove(folder)) {
            log.debug("Setting lazy-loaded folder {} to drilldown", folder);

            NavigatorTreeModel model = getModelOf(folder);
            if (model == null) {
                log.warn("no model found for folder {}", folder);
                return;
            }

            DefaultMutableTreeNode node = model.findNode(folder, true);
            if (node == null) {
                log.warn("no tree node found for folder {}", folder);
                return;
            }
            drillDownPaths.add(new TreePath(node.getPath()));
        }
    }

    /**
     * Enables drag and drop copy and move for folders.
     *
     * @param tree
     *            tree to add drag and drop to
     */
    private void configureDragAndDrop(JTree tree) {

        tree.setDragEnabled(true);
        tree.setDropMode(DropMode.ON);

        // The handler is both the tree's transfer handler and a listener on its drop target.
        NavigatorTransferHandler transferHandler = new NavigatorTransferHandler(tree, this.volumeLookup, this.volumeRegistry, this.eventBus, this.scheduler, this.mediaLibrary, this.fileIndex, this.config, this.injector, this.preferences, this.features);
        tree.setTransferHandler(transferHandler);

        try {
            tree.getDropTarget().addDropTargetListener(transferHandler);
        } catch (TooManyListenersException e) {
        }

        tree.getActionMap().put("cut", ActionConstants.CUT);
    }

    /**
     * Enables drag and drop onto the components of a category panel.
     *
     * @param panel
     *            panel to add drag and drop to
     * @param ownCategory
     *            category shown by the panel
     */
    private void configureTransfer(NavigatorPanel panel, NavigatorSection ownCategory) {

        // Header and body share one drop handler.
        JComponent panelComponent = (JComponent) panel;
        NavigatorDropHandler dropHandler = new NavigatorDropHandler(panelComponent, ownCategory, this.volumeLookup, this.volumeRegistry, this.eventBus, this.scheduler, this.mediaLibrary, this.fileIndex, this.config, this.injector, this.preferences, this.features);
        ((JComponent) panel.getHeader()).setTransferHandler(dropHandler);
        ((JComponent) panel.getBody()).setTransferHandler(dropHandler);

        try {
            ((JComponent) panel.getHeader()).getDropTarget().addDropTargetListener(dropHandler);
            ((JComponent) panel.getBody()).getDropTarget().addDropTargetListener(dropHandler);
        } catch (TooManyListenersException e) {
        }

        dropHandler.setExpansionHandler(new ExpansionStateAdapter(this, panel));
    }

    private void installPopupMenu(JTree tree) {

        // Clears and refills the menu from the tree's current selection; no selection or the root
        // node leaves it empty.
        tree.setComponentPopupMenu(new ContextPopupMenu(tree, (m, p) -> {

            m.removeAll();

            TreePath selectedNodePath = tree.getSelectionPath();
            if (selectedNodePath == null) {
                // no selection in the tree
                this.log.debug("No selection in tree, adding nothing to context menu");
                return;
            }

            Object selectedObject = ((DefaultMutableTreeNode) selectedNodePath.getLastPathComponent()).getUserObject();
            if (selectedObject == null) {
                // the empty non-selectable root node is selected
                this.log.debug("No selected object, adding nothing to context menu");
                return;
            }

            this.log.debug("Context menu requested for object {} ({})", selectedObject, selectedObject.getClass());

            if (selectedObject == NavigatorSection.WORKSPACE) {
                addWorkspaceMenuItems(m);
            } else if (selectedObject instanceof ViewVolume) {
                addVolumeMenuItems(m, tree, ((ViewVolume) selectedObject));
            } else if (selectedObject instanceof ViewFolder) {
                addFolderMenuItems(m, tree, ((ViewFolder) selectedObject));
            }
        }));
    }

    private void addWorkspaceMenuItems(JPopupMenu m) {

        m.add(this.injector.getActionInstance(AddToWorkspaceAction.class, Resources.getString("Navigator.Workspace.Actions.Add")));
        m.add(this.injector.getActionInstance(ClearWorkspaceAction.class));
    }

    /**
     * Items depend on the provider category, and separators are added only after groups that
     * actually received entries.
     */
    private void addVolumeMenuItems(JPopupMenu m, final JTree tree, ViewVolume selectedVolume) {

        boolean volumeAvailable = selectedVolume.isAvailable();

        MediaProvider volumeProvider = selectedVolume.getProvider();
        ProviderCategory volumeCategory = volumeProvider.getCategory();

        // custom commands depending on the category of the selected volume
        if (ProviderCategory.WORKSPACE == volumeCategory) {
            m.add(this.injector.getActionInstance(RemoveFromViewAction.class, volumeProvider));
            m.add(this.injector.getActionInstance(RemoveOthersFromViewAction.class, volumeProvider));

            m.addSeparator();
        } else if (ProviderCategory.REMOVABLE_DEVICES == volumeCategory) {

            MountPoint mountPoint = this.volumeLookup.getMountPoint(volumeProvider.getVolume());
            // Tracks whether the device group has entries, so a separator follows only a non-empty
            // group.
            boolean mountPointMenuSectionEntriesAvailable = false;

            if (MediaTool.isDevelopmentMode()) {
                // action to show information about this device
                m.add(this.injector.getActionInstance(DeviceInfoAction.class, SwingUtilities.getWindowAncestor(tree), mountPoint));
                mountPointMenuSectionEntriesAvailable = true;
            }

            // Eject is offered only for mounted devices, and not on Windows.
            if (mountPoint.isMounted() && !Platform.isWindows()) {
                // action to eject this device
                m.add(this.injector.getActionInstance(EjectDeviceAction.class, mountPoint, volumeProvider));
                mountPointMenuSectionEntriesAvailable = true;
            }

            if (this.features.isEnabled(ProductFeature.METADATA_SETS)) {
                // assign preselected metadata template to device
                if (mountPoint.isMounted() && mountPoint.getVolume().getRootDirectory().isWritable()) {
                    if (mountPointMenuSectionEntriesAvailable) {
                        m.addSeparator();
                    }

                    m.add(new ActionItem("PreAssignMetadataPreset", this.injector.getActionInstance(AssignMetadataPresetAction.class, new Selection<>(mountPoint.getVolume().getRootDirectory()))));
                    mountPointMenuSectionEntriesAvailable = true;
                }
            }

            if (mountPointMenuSectionEntriesAvailable) {
                m.addSeparator();
            }
        }

        if (MediaTool.isDevelopmentMode()) {
            m.add(new LogNodeAction(this, "Debug", selectedVolume));
        }

        // add actions depending on the indexing state of this volume
        FolderIndexingState rootItem = volumeProvider.getRootFolder();
        NavigatorModel model = this.injector.getActionInstance(NavigatorModel.class);

        if (rootItem != null) {
            NewFolderAction newFolderMenuItem = this.injector.getActionInstance(NewFolderAction.class, model);
            newFolderMenuItem.setEnabled(rootItem.canCreateFolders());
            m.add(newFolderMenuItem);
            m.addSeparator();
        }

        m.add(createCopyItem(tree, volumeAvailable));
        // The derived injector binds NavigatorModel to model, so the created action receives that
        // instance.
        OffloadMediaAction offloadMediaAction = this.injector.derive()
                .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                .create(OffloadMediaAction.class);
        m.add(new ActionItem("Offloading", offloadMediaAction));
        m.add(createPasteItem(tree));
        PasteAndRenameAction pasteAndRenameAction = this.injector.derive()
                .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                .create(PasteAndRenameAction.class);
        m.add(new ActionItem("PasteAndRename", pasteAndRenameAction));

        m.addSeparator();

        m.add(new ActionItem("PasteMetadata", this.injector.getActionInstance(PasteMetadataAction.class, this, Resources.format("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")), model.getSelectedPaths())));
        if (ImportFormat.isAvailable(this.features)) {
            m.add(new ActionItem("ImportMetadata", this.injector.getActionInstance(DelegatingMetadataImportAction.class, Resources.format("Actions.Ellipsify", Resources.format("Actions.Import.Metadata")), this.selectionTracker)));
        }

        m.addSeparator();

        // volumeAvailable is captured when the menu is built; an unavailable volume gives an empty
        // selection.
        m.add(this.injector.getActionInstance(ShowInFileManagerAction.class, (SelectionProvider<Object>) () -> volumeAvailable
                ? new Selection<>(volumeProvider.getVolume().getRootDirectory()) : new Selection<>()));

        m.add(new ActionCheckBoxMenuItem("ToggleDrilldown", this.drillDownAction));

        if (MediaTool.isDevelopmentMode()) {
            AbstractAction refreshAction = createRefreshAction(new ProviderLocation(volumeProvider, FsPath.ROOT));
            refreshAction.setEnabled(volumeAvailable);
            m.add(refreshAction);
        }

        if(MediaTool.isDevelopmentMode() || Diagnostics.isEnabled()) {
            m.add(new FileSystemStatsAction(selectedVolume.getDirectory()));
        }

        if (MediaTool.isDevelopmentMode() && rootItem != null) {
            m.add(this.injector.getActionInstance(FolderDetailsAction.class,
                    (SelectionProvider<Object>) () -> new Selection<>(FolderIndexingInfo.of(rootItem, volumeProvider))));
        }

        m.addSeparator();

        ClearCacheRecursiveAction clearCacheRecursive = this.injector.derive()
                .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                .create(ClearCacheRecursiveAction.class);
        m.add(new ActionItem("ClearCacheRecursive", clearCacheRecursive));

        if (this.features.isEnabled(Feature.VOLUME_SETTINGS)) {
            m.addSeparator();

            m.add(new ActionItem("VolumeSettings", this.injector.getActionInstance(VolumeSettingsAction.class, model)));
        }
    }

    private void addFolderMenuItems(JPopupMenu m, JTree tree, ViewFolder selectedFolder) {

        Folder folder = selectedFolder.getDirectory();
        NavigatorModel model = this.injector.getActionInstance(NavigatorModel.class);

        // Without a directory, only the Delete and metadata items can appear.
        if (folder != null) {
            NewFolderAction newFolderMenuItem = this.injector.getActionInstance(NewFolderAction.class, model);
            newFolderMenuItem.setEnabled(selectedFolder.isEditable());
            m.add(newFolderMenuItem);

            m.addSeparator();
            RenameFolderAction renameFolderMenuItem = this.injector.getActionInstance(RenameFolderAction.class, model);
            renameFolderMenuItem.setEnabled(selectedFolder.isEditable());
            m.add(renameFolderMenuItem);

            m.add(createCopyItem(tree, true));
            OffloadMediaAction offloadMediaAction = this.injector.derive()
                    .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                    .create(OffloadMediaAction.class);
            m.add(new ActionItem("Offloading", offloadMediaAction));
            m.add(createPasteItem(tree));
            PasteAndRenameAction pasteAndRenameAction = this.injector.derive()
                    .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                    .create(PasteAndRenameAction.class);
            m.add(new ActionItem("PasteAndRename", pasteAndRenameAction));
        } else {
            log.warn("folder displayed in tree does not exist: {}", selectedFolder.getPath());
        }

        // Delete is offered only when every selected node is a folder.
        TreePath[] selectedPaths = tree.getSelectionPaths();
        if (selectedPaths != null) {
            List<ViewFolder> selected = new ArrayList<>(selectedPaths.length);
            boolean allFolders = true;
            for (TreePath p : selectedPaths) {
                Object userObject = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                if (userObject instanceof ViewFolder) {
                    selected.add(((ViewFolder) userObject));
                    continue;
                }
                allFolders = false;
                break;
            }

            if (allFolders) {
                m.add(new ActionItem("Delete", this.injector.getActionInstance(DeleteAction.class, new MutableSelection<>(new Selection<>(selected)))));
            }
        }

        if (ImportFormat.isAvailable(this.features)) {
            m.addSeparator();
            m.add(new ActionItem("PasteMetadata", this.injector.getActionInstance(PasteMetadataAction.class, this, Resources.format("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")), model.getSelectedPaths())));
            m.add(new ActionItem("ImportMetadata", this.injector.getActionInstance(DelegatingMetadataImportAction.class, Resources.format("Actions.Ellipsify", Resources.format("Actions.Import.Metadata")), this.selectionTracker)));
        }

        if (folder != null) {
            m.addSeparator();
            m.add(this.injector.getActionInstance(ShowInFileManagerAction.class, (SelectionProvider<Object>) () -> new Selection<>(folder)));

            m.add(new ActionCheckBoxMenuItem("ToggleDrilldown", this.drillDownAction));

            if (MediaTool.isDevelopmentMode()) {
                m.add(createRefreshAction(selectedFolder.getKey()));
            }

            if(MediaTool.isDevelopmentMode() || Diagnostics.isEnabled()) {
                m.add(new FileSystemStatsAction(folder));
            }

            if (MediaTool.isDevelopmentMode()) {
                m.add(this.injector.getActionInstance(FolderDetailsAction.class, (SelectionProvider<Object>) () -> new Selection<>(folder)));
            }

            m.addSeparator();

            ClearCacheRecursiveAction clearCacheRecursive = this.injector.derive()
                    .withModules(new BindingModule[]{ binder -> binder.bind(NavigatorModel.class, () -> model) })
                    .create(ClearCacheRecursiveAction.class);
            m.add(new ActionItem("ClearCacheRecursive", clearCacheRecursive));
        }
    }

    private static ActionItem createCopyItem(JTree tree, boolean volumeAvailable) {
        return new ActionItem("Copy", new CopyAction(Resources.getString("Actions.Copy"), tree));
    }

    private static ActionItem createPasteItem(JTree tree) {
        return new ActionItem("Paste", new PasteAction(Resources.getString("Actions.Paste"), tree));
    }

    private AbstractAction createRefreshAction(ProviderLocation location) {

        return new RefreshAction(this, Resources.getString("Navigator.Actions.Refresh"), location);
    }

    private void refreshPlace(ProviderLocation location) {

        log.debug("Refreshing {}", location);

        MediaProvider provider = location.getProvider();

        provider.refresh(location.getPath());
    }

    private void logDebugInfo(ProviderLocation location) {
        this.log.info("Debug info for {} (volume provider id {}):", location, location.getProvider().getId());
        CacheRecord<JTree, NavigatorTreeModel> treeAndModel = this.getTreeAndModel(location);
        if (treeAndModel == null) {
            return;
        }

        NavigatorTreeModel model = treeAndModel.second;
        JTree tree = treeAndModel.first;
        DefaultMutableTreeNode node = model.findNode(location, false);
        this.log.info("   Model node for {} is {}", location, node);
        if (node != null) {
            this.log.info("   Expanded state: {}", tree.isExpanded(new TreePath(model.getPathToRoot(node))));
            this.log.info("   Num children: {}", node.getChildCount());
            this.log.info("   Is leaf: {}", model.isLeaf(node));
            // The node's user object must be a ViewNode here, or the cast throws.
            ViewNode viewNode = (ViewNode) node.getUserObject();
            FolderIndexingState indexing = viewNode.getIndexingState();
            this.log.info("   Children loaded: {}", viewNode.areChildrenLoaded());
            this.log.info("   Folder data last indexed: {}", indexing.getLastIndexed());
            this.log.info("   Folder data for children last indexed: {}", indexing.getChildrenLastIndexed());
        }
    }
}
