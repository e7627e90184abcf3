/*
 * Builds a navigator with two sections, workspace and removable devices. Each section is a JTree
 * with its own NavigatorTreeModel inside a CategoryPanel, and the panels are stacked in one
 * content panel. Tree selection and PlaceService drive each other: selecting a node posts an
 * ActivityRequest place, a PlaceChangeEvent for such a place reselects the matching node, and both
 * sides first compare the current state to avoid a loop. Drill-down state is a set of TreePaths,
 * and any path at or below one of them counts as expanded. saveState writes panel states, expanded
 * paths, drill-down paths and the selection to preferences, and restoreState reads them back;
 * locations on providers that are not yet available wait in a queue until restorePendingFor
 * replays them. createComponent must run first, because it fills the tree, model and panel maps
 * that nearly every other method reads.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.e.LockFactory;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ObservableSelection;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.VolumeProviderEvent;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.actions.ClearCacheRecursiveAction;
import de.lanteno.mediatool.actions.DisplayActions;
import de.lanteno.mediatool.actions.OffloadAction;
import de.lanteno.mediatool.actions.PasteAndRenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.browser.actions.AssignPresetAction;
import de.lanteno.mediatool.browse.actions.FolderDetailsAction;
import de.lanteno.mediatool.browser.actions.ShowInFinderAction;
import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.mediatool.events.FolderCreationEvent;
import de.lanteno.mediatool.events.FolderRenameEvent;
import de.lanteno.mediatool.actions.DeleteAction;
import de.lanteno.mediatool.folders.NewFolderAction;
import de.lanteno.mediatool.folders.RenameFolderAction;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.navigator.actions.ClearWorkspaceAction;
import de.lanteno.mediatool.navigator.actions.DeviceInfoAction;
import de.lanteno.mediatool.navigator.actions.EjectDeviceAction;
import de.lanteno.mediatool.navigator.actions.RemoveFromViewAction;
import de.lanteno.mediatool.navigator.actions.RemoveOthersAction;
import de.lanteno.mediatool.navigator.actions.DrilldownAction;
import de.lanteno.mediatool.volumesettings.VolumeSettingsAction;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.NamedCheckBoxMenuItem;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.debug.DebugMode;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.ScrollableTree;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceChangeEvent;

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
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance, so the drill-down set, the pending queue and the per-section maps are
 * shared by every caller that gets this navigator injected.
 */
@Singleton
public class NavigatorPanel2 implements Navigator {

    private final AppStore features;
    private final EventBus eventBus;
    private final SchedulerService scheduler;
    /**
     * Settings from this loader are handed to each tree model and hold every saved navigator key.
     */
    final CustomConfigLoader preferences;
    final MediaMetadataCache mediaManager;
    private final DescriptiveMetadataStore fileIndex;
    /**
     * Passed into every tree model and transfer handler; this class itself only forwards it.
     */
    final IndexControl volumeRegistry;
    private final MountPointRegistry volumeLookup;
    private final PlaceService placeState;
    private final PathResolver pathSerializer;
    private final LockFactory config;
    private final SwingApplication injector;

    /**
     * Holds the roots of drill-down. isExpanded is true for a path equal to or below any entry, so
     * one entry covers a whole subtree.
     */
    private final Set<TreePath> drillDownPaths = new HashSet<>();
    /**
     * Package-visible; within this class it is only read, by isVisibleNode.
     */
    final Set<TreePath> selectedPaths = Sets.newHashSet();
    /**
     * Named after the Navigator interface rather than this class, so log output appears under that
     * category.
     */
    final Logger log = LoggerFactory.getLogger(Navigator.class);
    /**
     * Keyed by section and filled by buildTree; models and panels below always hold the same keys.
     */
    final Map<PanelType, JTree> trees = new HashMap<>();
    private final Map<PanelType, NavigatorTreeModel> models;
    private final Map<PanelType, CategoryPanel> panels;
    /**
     * Section whose tree last received a non-null selection. It stays null until the first
     * selection, and while it is null saveState writes no selection and the place handler clears
     * nothing.
     */
    private PanelType activeCategory;
    /**
     * Each entry pairs a location with two flags, {expand, select}, which restorePendingFor hands
     * to revealItem. restoreState queues {true, false} for an expanded path and {false, true} for
     * the selected path.
     */
    private final List<Pair<ProviderPath, Boolean[]>> pendingExpansions;

    /**
     * Ghost nodes persisted in preferences but currently not part of the model, identified by the {@link ViewFolder}
     * that represents them.
     */
    private final Set<ViewFolder> stashedFolders;

    /**
     * Created by createComponent; buildTree adds each section's panel to it.
     */
    JPanel contentPanel;
    Folder activeVolume;
    /**
     * Raised while one tree's listener clears the other trees, so the null selections that result
     * do not empty selectionSubject or move the place.
     */
    protected boolean suppressSelection;
    /**
     * True only inside restoreState. While it is set, selection changes update the selection
     * subject but never post a place.
     */
    private boolean restoring;

    /**
     * One instance shared by every ToggleDrilldown menu item, across volume and folder menus.
     */
    private final DrilldownAction drillDownAction;
    /**
     * Mirrors the lead selection of the tree selected most recently. It is emptied when that tree
     * loses its selection.
     */
    final ObservableSelection<TreePath> selectionSubject = new ObservableSelection<>();

    /**
     * Only stores dependencies and creates empty collections. No Swing component exists until
     * createComponent runs.
     */
    @Inject
    public NavigatorPanel2(AppStore features, EventBus eventBus, SchedulerService scheduler,
            CustomConfigLoader preferences, MediaMetadataCache mediaManager, DescriptiveMetadataStore fileIndex,
            IndexControl volumeRegistry, MountPointRegistry volumeLookup, PlaceService placeState,
            PathResolver pathSerializer, LockFactory config, SwingApplication injector) {

        this.models = new HashMap<>();
        this.panels = new HashMap<>();
        this.pendingExpansions = new ArrayList<>();
        this.stashedFolders = new HashSet<>();

        this.features = features;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
        this.preferences = preferences;
        this.mediaManager = mediaManager;
        this.fileIndex = fileIndex;
        this.volumeRegistry = volumeRegistry;
        this.volumeLookup = volumeLookup;
        this.placeState = placeState;
        this.pathSerializer = pathSerializer;
        this.config = config;
        this.injector = injector;

        // Created last because it receives this navigator and the event bus assigned just above.
        this.drillDownAction = new DrilldownAction(injector, this, this.eventBus);
    }

    @Override
    public SelectionModel<TreePath> getSelectionModel() {
        return selectionSubject;
    }

    /**
     * Returns the section's JTree, not its CategoryPanel. The section is found through the user
     * object of the path's first component, the root. A null path, or a root that maps to no
     * section, gives an empty Optional.
     */
    public Optional<JComponent> findPanel(TreePath node) {
        if (node == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(getTreeAndModel(((DefaultMutableTreeNode) node.getPathComponent(0)).getUserObject())).map(p -> (JComponent) p.first);
    }

    @Override
    public boolean canDrop(VolumeProvider dropProvider, FsPath dropTarget) {

        // The provider's group picks the section model. A provider with no mapped section cannot
        // accept drops.
        NavigatorTreeModel model = getModelOf(dropProvider);
        if (model == null) {
            return false;
        }
        ProviderPath path = new ProviderPath(dropProvider, dropTarget);
        DefaultMutableTreeNode node = model.findNode(path, true);
        if (node == null) {
            log.debug("no tree node found for path {}", path);
            return false;
        }
        // A drop is allowed only when the target folder's node lies at or below a drill-down path.
        return isExpanded(new TreePath(node.getPath()));
    }

    @Override
    public void toggleDrillDown(TreePath path) {

        // Toggles by current coverage. If the path is already covered, every drill-down entry
        // equal to or above it is removed. Otherwise entries at or below it are removed and the
        // path is added. Example: with /A drilled down, toggling /A/B removes /A. With /C/D
        // drilled down, toggling /C removes /C/D and adds /C.
        boolean nowIsDrillDown;
        if (isExpanded(path)) {
            log.debug("Deactivating drilldown for {}", path);
            for (Iterator<TreePath> i = drillDownPaths.iterator(); i.hasNext();) {
                TreePath drillDownPath = i.next();
                // The drill-down entry here is the path itself or one of its ancestors; those are
                // the entries that make the path count as expanded.
                if (drillDownPath.isDescendant(path)) {
                    log.trace("removing drill-down path {}", path);
                    i.remove();
                }
            }
            nowIsDrillDown = false;
        } else {
            log.debug("Activating drilldown for {}", path);
            // Nested entries are dropped first so the set never holds a path together with a path
            // below it.
            removeDrillDown(path);
            drillDownPaths.add(path);
            nowIsDrillDown = true;
        }

        // The owning tree is found by root node identity and repainted; its cell renderer was
        // given this navigator, so cells can redraw with the new state.
        NavigatorTreeModel model = getModelFor(path);
        if (model != null) {
            model.getTree().repaint();
        }
        // Only ViewNode user objects produce an event. The event carries the new on/off state, so
        // listeners need not query the set.
        Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (userObject instanceof ViewNode) {
            eventBus.post(new ItemSelectionEvent((ViewNode) userObject, nowIsDrillDown));
        }
    }

    void removeDrillDown(TreePath path) {
        drillDownPaths.removeIf(path::isDescendant);
    }

    /**
     * Exact membership only, unlike isExpanded, which also covers descendants.
     */
    boolean isDrillDown2(TreePath path) {
        return drillDownPaths.contains(path);
    }

    @Override
    public boolean isExpanded(TreePath path) {
        // TreePath.isDescendant is true when the argument equals p or lies below it, so a
        // drill-down entry also covers itself.
        return drillDownPaths.stream().anyMatch(p -> p.isDescendant(path));
    }

    /**
     * Despite the check on the selected node, this decides whether a node may be drilled down at
     * all: an available ViewVolume or any ViewFolder qualifies. Because && binds tighter than ||,
     * an unavailable volume is refused but folders are never refused.
     */
    @Override
    public boolean isDrillDown(TreePath path) {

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
    public boolean isSelectable(TreePath path) {
        // Selectability follows the same rule, so section nodes and unavailable volumes cannot be
        // selected.
        return isDrillDown(path);
    }

    @Override
    public boolean isVisibleNode(TreePath path) {
        if (path == null) {
            return false;
        }

        return selectedPaths.contains(path);
    }

    /**
     * Builds both sections, populates them, then subscribes to events. The insert listener is
     * attached before populate so that nodes added by the first population also reach it.
     */
    @Override
    public JComponent createComponent(Component parent) {

        this.contentPanel = new JPanel(new FlexLayout());
        contentPanel.setBackground(ThemeConstants.LEVEL_COLORS[2]);
        contentPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.DARK_BROWN));

        this.buildTree(PanelType.WORKSPACE);
        this.buildTree(PanelType.REMOVABLE_DEVICES);

        NodeInsertListener insertListener = new NodeInsertListener(this);
        NavigatorTreeModel workspaceModel = getModelOf(PanelType.WORKSPACE);
        // requireNonNull makes a missing workspace model fail here instead of at populate.
        Objects.requireNonNull(workspaceModel).addTreeModelListener(insertListener);
        workspaceModel.populate();

        NavigatorTreeModel removableDeviceModel = getModelOf(PanelType.REMOVABLE_DEVICES);
        Objects.requireNonNull(removableDeviceModel).addTreeModelListener(insertListener);
        removableDeviceModel.populate();

        // Subscribed after population, so index, folder-creation and rename events only reach
        // fully built trees.
        this.eventBus.subscribe(new ProviderEventListener(this), IndexEvent.class);
        this.eventBus.subscribe(new FolderCreatedHandler(this), FolderCreationEvent.class);
        this.eventBus.subscribe(new FolderRenamedListener(this), FolderRenameEvent.class);

        // Keeps the tree selection in step with the current place. For an ActivityRequest, the
        // place is parsed into a pointer and a section and compared with that section's current
        // selection. Only a different target is revealed and selected; an equal one is ignored,
        // which breaks the loop with the selection listener.
        this.eventBus.subscribe(evt -> {
            if (evt.getPlace() instanceof ActivityRequest browse) {
                Object placePointer = pointerOf(browse);

                // Only the root section of the path is parsed here. A null result means the place
                // does not belong to either tree, so nothing changes.
                PanelType category = pathSerializer.parseRootType(browse.getPath());
                if (category == null) {
                    return;
                }
                JTree targetTree = this.trees.get(category);

                TreePath currentSelectionPath = targetTree.getSelectionPath();
                DefaultMutableTreeNode selection = currentSelectionPath != null ? (DefaultMutableTreeNode) currentSelectionPath.getLastPathComponent()
                        : null;

                // Starts true, so a tree with no selection, or an unresolvable selection, always
                // counts as a change, provided the pointer is non-null.
                boolean pathChanged = true;
                if (placePointer != null && selection != null) {
                    if (placePointer instanceof PanelType) {
                        // A section pointer is compared with the node's user object directly,
                        // since locationOf gives null for sections.
                        pathChanged = (selection.getUserObject() != null ? !selection.getUserObject().equals(placePointer) : true);
                    } else {
                        // Other pointers are compared as ProviderPaths. Example: a place naming
                        // provider P becomes ProviderPath(P, ROOT), which equals the key of the
                        // already selected volume node, so the change is ignored.
                        ProviderPath selectedPath = locationOf(selection.getUserObject());
                        pathChanged = selectedPath != null ? !selectedPath.equals(placePointer) : true;
                    }
                }
                if (pathChanged && placePointer != null) {
                    log.debug("Changing selection to new place {}", evt.getPlace());
                    // Selects without expanding. The selection listener then finds the place
                    // already pointing at the node and posts no new place.
                    revealItem(placePointer, false, true);
                } else {
                    log.debug("Ignoring place change to {}", evt.getPlace());
                }

            } else {
                // Any other place clears the last active tree. The resulting null selection posts
                // no NOWHERE, because the current place isn't a ActivityRequest.
                if (this.activeCategory != null) {
                    this.trees.get(this.activeCategory).clearSelection();
                }
            }
        }, PlaceChangeEvent.class);


        // In debug mode every tree binds Control+Alt+D to one shared debug action through its
        // input and action maps.
        if (DebugMode.isDebugEnabled()) {
            final String actionMapKey = "showDebugInfo";
            final String args = "navigator.debug.path";
            final DebugPathAction debugInfoAction = new DebugPathAction(this, "Debug Info");
            this.trees.values().forEach(tree -> {
                tree.getActionMap().put(actionMapKey, debugInfoAction);
                tree.getInputMap().put(KeyStroke.getKeyStroke("control alt D"), actionMapKey);
            });
        }

        return this.contentPanel;
    }

    /**
     * Builds one section: tree, model, renderer, drag and drop, popup menu and listeners. It then
     * registers all three in the maps and appends the panel to contentPanel, so panels appear in
     * the order buildTree is called.
     */
    private void buildTree(PanelType category) {

        JTree tree = new ScrollableTree();
        // The model receives the tree as well, so later code can reach a tree through
        // getModelFor(path).getTree().
        NavigatorTreeModel model = new NavigatorTreeModel(category, tree, this, this.volumeRegistry, this.eventBus, this.preferences.getSettings(), this.injector);

        tree.setName(category.name());
        // Single selection keeps getSelectionPath and the lead selection path the same node
        // throughout this class.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new MediaTreeCellRenderer(this, this.eventBus));
        // Row height is scaled through DpiScaler so rows keep their size on high-density screens.
        tree.setRowHeight(DpiScaler.scale(21.599998F));
        tree.setModel(model);
        // The root only groups the volumes; it stays hidden, and its user object may be null.
        tree.setRootVisible(false);
        tree.setOpaque(true);
        this.configureDragAndDrop(tree);
        installPopupMenu(tree);
        // Will-expand listener, so it runs before children are shown for the node being opened.
        tree.addTreeWillExpandListener(new TreeExpansionReindexer(this, model));
        // Keeps selectionSubject, activeCategory and the current place in step with this tree's
        // selection. Selecting here clears all other trees, so at most one section holds a
        // selection.
        tree.addTreeSelectionListener(evt -> {

            // The other trees are cleared from inside this listener. Returning here keeps those
            // clears from emptying selectionSubject or posting Place.NOWHERE.
            if (this.suppressSelection) {
                return;
            }

            log.debug("Selection changed to {}", evt.getNewLeadSelectionPath());
            tree.repaint();
            TreePath selection = evt.getNewLeadSelectionPath();
            // A null lead path becomes an empty DefaultSelection, so observers see no selection
            // rather than a null.
            this.selectionSubject.setSelection(selection != null ? new DefaultSelection<>(selection) : new DefaultSelection());

            if (selection == null) {
                // During restoreState a cleared selection leaves the place as it is.
                if (!this.restoring) {
                    // unselecting current tree
                    if (this.placeState.getCurrentPlace() instanceof ActivityRequest) {
                        // only reset the place if it's still a navigator place
                        SwingUtilities.invokeLater(() -> {
                            if (tree.getSelectionPath() == null) {
                                log.debug("Going NOWHERE!");
                                this.placeState.goTo(Place.NOWHERE);
                            }
                        });
                    }
                }
                return;
            }

            // Set again with the same path, now that the null case has returned.
            this.selectionSubject.setSelection(new DefaultSelection<>(selection));

            this.activeCategory = category;

            // unselect all other trees
            this.suppressSelection = true;
            for (Map.Entry<PanelType, JTree> treeEntry : this.trees.entrySet()) {
                if (treeEntry.getKey() != category) {
                    treeEntry.getValue().clearSelection();
                }
            }
            this.suppressSelection = false;

            // Restoring selects the node that the current place already names, so no place is
            // posted.
            if (this.restoring) {
                return;
            }

            // The current place is kept when it points at the selected node (a detail place of an
            // item in this folder too). This stops a loop with the PlaceChangeEvent handler, which
            // reselects on place changes.
            Object node = ((DefaultMutableTreeNode) selection.getLastPathComponent()).getUserObject();
            if (!(this.placeState.getCurrentPlace() instanceof ActivityRequest current && Objects.equals(pointerOf(current), locationOf(node)))) {
                // The tree path is serialized with the section model, in the same string form that
                // PlaceChangeEvent handling parses back.
                this.placeState.goTo(new ActivityRequest(model.toPathString(selection)));
            }
        });

        // Focus changes repaint the tree, which lets selection colours follow focus.
        tree.addFocusListener(new TreeFocusRepainter(this, tree));

        CategoryPanel navigatorPanel = new CategoryPanel(this.injector, category);

        // The panel gets its own drop handler, so drops on the panel, not only on tree rows, are
        // handled for this section.
        this.configureTransfer(navigatorPanel, category);
        navigatorPanel.addComponent(tree);

        // set panel to locked if there are no volumes
        model.addTreeModelListener(new TreeEmptyStateListener(this, model, navigatorPanel));
        // Sets the initial empty flag from the current root. A missing root or a root with no
        // children marks the panel empty, and the listener above keeps it current.
        navigatorPanel.setEmpty(model.getRootNode() == null || model.getRootNode().getChildCount() == 0);

        // Resizing or expanding the tree revalidates the layout, since the stacked panels change
        // height.
        tree.addComponentListener(new ResizeRevalidator(this));
        tree.addTreeExpansionListener(new ExpansionRevalidator(this));

        // store tree in map for later access
        this.trees.put(category, tree);
        this.models.put(category, model);
        this.panels.put(category, navigatorPanel);

        // Panels are appended in call order, so workspace sits above removable devices.
        this.contentPanel.add((Component) navigatorPanel);
    }

    /**
     * The place's location in the form locationOf gives a node's: a provider becomes its root
     * location.
     */
    private Object pointerOf(ActivityRequest browse) {
        Object placePointer = pathSerializer.parsePath(browse.getPath());
        return placePointer instanceof VolumeProvider provider ? new ProviderPath(provider, FsPath.ROOT) : placePointer;
    }

    /**
     * Providers map to their root location and ViewNodes to their key. Sections, other objects and
     * null give null, so a section node never equals a ProviderPath pointer.
     */
    ProviderPath locationOf(Object node) {
        if (node instanceof VolumeProvider) {
            return new ProviderPath((VolumeProvider) node, FsPath.ROOT);
        } else if (node instanceof ViewNode) {
            return ((ViewNode) node).getKey();
        }
        return null;
    }

    NavigatorTreeModel getModelOf(Object node) {
        // A section is looked up directly; anything else goes through getCategoryOf. Unmapped
        // objects give null.
        PanelType category = node instanceof PanelType ? ((PanelType) node) : this.getCategoryOf(node);
        return category != null ? this.models.get(category) : null;
    }

    private Pair<JTree, NavigatorTreeModel> getTreeAndModel(Object node) {
        PanelType category = this.getCategoryOf(node);
        // Both halves come from maps keyed the same way, so after createComponent they are either
        // both present or the whole result is null.
        return category != null ? Pair.of(this.trees.get(category), this.models.get(category)) : null;
    }

    /**
     * Matches models by identity of the path's first component against each model's root node, not
     * by user object. A null or empty path gives null.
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
     * Maps providers, folders, locations and sections to their PanelType; any other object,
     * including null, yields null. The switch has no default, so a new VolumeKind constant
     * won't compile until it is mapped here.
     */
    private PanelType getCategoryOf(Object node) {
        VolumeKind nodeCategory;
        if (node instanceof VolumeProvider) {
            // Providers, folders and locations all resolve through the provider's VolumeKind
            // group. A null group makes the switch below throw NullPointerException.
            nodeCategory = ((VolumeProvider) node).getGroup();
        } else if (node instanceof ViewFolder) {
            nodeCategory = ((ViewFolder) node).getProvider().getGroup();
        } else if (node instanceof ProviderPath) {
            nodeCategory = ((ProviderPath) node).getProvider().getGroup();
        } else if (node instanceof PanelType) {
            return ((PanelType) node);
        } else {
            return null;
        }

        return switch (nodeCategory) {
            case WORKSPACE -> PanelType.WORKSPACE;
            case REMOVABLE_DEVICES -> PanelType.REMOVABLE_DEVICES;
        };
    }

    /**
     * Only posts a ActivityRequest place, and the tree selection then follows through the
     * PlaceChangeEvent handler. A section throws IllegalArgumentException.
     */
    public void navigateTo(Object node) {

        if (node instanceof PanelType) {
            throw new IllegalArgumentException("Can't go to a category");
        }

        // A node with no section, or no matching tree node, is ignored silently; no place is
        // posted.
        Pair<JTree, NavigatorTreeModel> treeAndModel = this.getTreeAndModel(node);
        if (treeAndModel != null && treeAndModel.second != null) {
            DefaultMutableTreeNode treeNode = treeAndModel.second.findNode(node, true);
            if (treeNode != null) {
                TreePath nodePath = new TreePath(treeNode.getPath());
                this.placeState.goTo(new ActivityRequest(treeAndModel.second.toPathString(nodePath)));
            }
        }
    }

    /**
     * Reveals without selecting: the node is only found and, if expand is set, opened.
     */
    public void showItem(Object node, boolean expand) {
        this.revealItem(node, expand, false);
    }

    /**
     * Reveals a node. A section only sets its panel's expanded state from expand, so false
     * collapses it. Any other node must belong to a section, or requireNonNull throws. When found,
     * expand opens the node and its ancestors, and select selects it, opens its panel, scrolls to
     * it and takes focus.
     */
    private void revealItem(Object node, boolean expand, boolean select) {
        log.debug("Showing {}, expand={}, select={}", node, expand, select);
        if (node instanceof PanelType) {
            // restoreState relies on this: a stored "!REMOVABLE_DEVICES" arrives with expand false
            // and collapses that panel.
            this.panels.get((PanelType) node).setExpanded(expand);
        } else {
            Pair<JTree, NavigatorTreeModel> treeAndModel = Objects.requireNonNull(this.getTreeAndModel(node));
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

                        PanelType category = this.getCategoryOf(node);
                        // The panel is opened as well, since a selected node inside a collapsed
                        // panel could not be seen.
                        this.panels.get(category).setExpanded(true);
                        treeAndModel.first.scrollPathToVisible(nodePath);

                        // Focus is requested only when missing, so an already focused tree fires
                        // no redundant focus events.
                        if (!treeAndModel.first.hasFocus()) {
                            treeAndModel.first.requestFocusInWindow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands root-first so each expandPath runs after its parent is open. The path itself is
     * included, so the node is opened too. Example: [root, A, B] expands [root], then [root, A],
     * then [root, A, B].
     */
    private void expandAncestors(TreePath path) {
        NavigatorTreeModel model = this.getModelFor(path);
        if (model != null) {

            List<TreePath> paths = new ArrayList<>();
            TreePath current = path;
            while (current != null) {
                // List.addFirst prepends, so climbing to the root leaves the list ordered
                // root-first.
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

    @Override
    public int indexOf(ProviderPath dropLocation) {

        DefaultMutableTreeNode dropNode = null;
        int upLevel = Integer.MAX_VALUE;
        PanelType category = this.getCategoryOf(dropLocation);
        // A location with no section gives null here, and the method then returns
        // Integer.MAX_VALUE.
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
                        // Distance 0 on the selected node is reported as -1, separating a drop on
                        // the current selection from a drop on another visible node.
                        upLevel = distance == 0 && tree.isPathSelected(dropPath) ? distance - 1 : distance;
                        break;
                    }
                }
                ++distance;
                dropLocation = dropLocation.parent();
            }

            // No visible ancestor was found; if the last node checked still existed in the model,
            // the full climb count is returned instead of MAX_VALUE.
            if (upLevel == Integer.MAX_VALUE && dropNode != null) {
                upLevel = distance;
            }
        }

        return upLevel;
    }

    @Override
    public void refresh() {
        // Only focuses the workspace tree; nothing is reloaded.
        this.trees.get(PanelType.WORKSPACE).requestFocusInWindow();
    }

    @Override
    public void install() {
    }

    /** State is written when the window closes. */
    @Override
    public void uninstall() {
        // State is saved through the same path as saveState, which other classes in the package
        // may also call.
        saveState();
    }

    /**
     * Writes four keys to the settings store: expanded paths, drill-down paths, panel states and
     * the last selection. The selection key is written only when the active section's tree
     * currently has a selection, so otherwise the earlier value remains.
     */
    void saveState() {
        // save tree state
        log.debug("Saving navigator state");
        {
            DataStore nkv = this.preferences.getSettings();

            this.saveTreeState(nkv);

            // Comma-joined, one token per section; restoreState splits on commas and reads the
            // leading "!" back.
            nkv.putString("navigator.panelStates", String.join(",", this.getPanelStates()));

            if (this.activeCategory != null) {
                JTree currentTree = this.trees.get(this.activeCategory);
                NavigatorTreeModel model = this.models.get(this.activeCategory);
                TreePath selectedPath = currentTree.getSelectionPath();
                // A selected path is serialized with its own section's model.
                if (selectedPath != null) {
                    String resolvedLocation = model.toPathString(selectedPath);
                    log.debug("serialized selected path as {}", resolvedLocation);
                    nkv.putString("navigator.lastSelection", resolvedLocation);
                }
            }

        }
    }

    /**
     * Returns one entry per PanelType in enum order, prefixed with "!" when that panel is
     * collapsed, e.g. WORKSPACE and !REMOVABLE_DEVICES. Every section must have a panel, or this
     * throws NullPointerException.
     */
    private String[] getPanelStates() {
        PanelType[] allCategories = PanelType.values();
        // Entries follow PanelType.values(), so one always exists per section, in declaration
        // order.
        String[] states = new String[allCategories.length];
        for (int i = 0; i < allCategories.length; i++) {
            PanelType section = allCategories[i];
            CategoryPanel panel = this.panels.get(section);
            states[i] = panel.isExpanded() ? section.name() : "!" + section.name();
        }
        return states;
    }

    /**
     * Both path lists are joined with semicolons, the separator restoreState splits on.
     */
    private void saveTreeState(DataStore nkv) {

        List<String> locations = this.getExpandedPaths();
        List<String> drillDownPaths = this.getDrillDownPaths();

        // When nothing is expanded the key is not written, so any earlier value stays in the
        // store.
        if (!locations.isEmpty()) {
            String resolvedLocations = Joiner.on(";").join(locations);
            log.debug("serialized expanded paths as {}", resolvedLocations);
            nkv.putString("navigator.expandedPaths", resolvedLocations);
        }

        if (!drillDownPaths.isEmpty()) {
            String resolvedLocations = Joiner.on(";").join(drillDownPaths);
            log.debug("serialized drill-down paths as {}", resolvedLocations);
            nkv.putString("navigator.drillDownPaths", resolvedLocations);
        } else {
            // An empty drill-down list clears the key; the cast selects the putString overload
            // taking a String.
            nkv.putString("navigator.drillDownPaths", (String) null);
        }
    }

    /**
     * Serializes current drill-down paths, then appends stashed folders that are not loaded, so
     * those survive a save and restore. Stashed folders are added only when at least one
     * drill-down path exists. A path or folder without a model becomes an empty string.
     */
    private List<String> getDrillDownPaths() {

        List<String> drillDownLocations = new ArrayList<>();
        if (!this.drillDownPaths.isEmpty()) {
            // The transforms are lazy views; addAll evaluates them once, in drill-down set order
            // followed by stash order.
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
     * and D are kept. Every PanelType value needs a tree and a model here, or this throws
     * NullPointerException.
     */
    private List<String> getExpandedPaths() {

        List<String> locations = new ArrayList<>();

        // include only maximal paths
        for (PanelType category : PanelType.values()) {

            JTree tree = this.trees.get(category);
            NavigatorTreeModel model = this.models.get(category);

            List<TreePath> currentPaths = new ArrayList<>();
            TreePath rootPath = new TreePath(model.getRootNode());
            // Root is hidden, so expanded descendants are collected from it. The call returns null
            // when the root itself is not expanded, which the check below covers.
            Enumeration<TreePath> expanded = tree.getExpandedDescendants(rootPath);

            if (expanded != null) {
                // The root path is itself part of the enumeration and is filtered out, since it
                // carries no location to store.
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
                        // True when an accepted path equals or lies below the candidate, which
                        // makes the candidate a redundant ancestor.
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
                // Each kept path is serialized with its section's model, so all sections end up in
                // one flat list.
                Iterables.addAll(locations, Iterables.transform(maximal, model::toPathString));
            }
        }

        return locations;
    }

    /**
     * Reapplies stored panel states, expanded paths and drill-down paths, then the selection of
     * the current ActivityRequest place. Locations whose provider is not loaded yet are queued in
     * pendingExpansions and replayed by restorePendingFor.
     */
    @Override
    public void restoreState() {

        // Set before any reveal so that selections made while restoring post no place. The finally
        // block clears it on every return path.
        this.restoring = true;
        try {

            log.debug("Restoring navigator state");

            String panelStates = this.preferences.getSettings().getString("navigator.panelStates");
            // A missing or empty setting leaves all panels in their current state.
            if (!Strings.isNullOrEmpty(panelStates)) {
                // A leading "!" marks a collapsed panel. PanelType.valueOf throws for names
                // not in the enum, and the catch turns that into a warning.
                for (String section : panelStates.split(",")) {
                    boolean expanded = true;
                    if (section.startsWith("!")) {
                        expanded = false;
                        section = section.substring(1);
                    }
                    try {
                        // A section passed to showItem only sets that panel's expanded state.
                        this.showItem(PanelType.valueOf(section), expanded);
                    } catch (Exception e) {
                        // an unknown category name in the stored setting is skipped
                        log.warn("Exception deserializing category {}", section);
                    }
                }
            }

            String serializedExpandedPaths = this.preferences.getSettings().getString("navigator.expandedPaths");
            if (serializedExpandedPaths != null) {
                log.debug("restoring expanded paths {}", serializedExpandedPaths);

                // Each entry is parsed back through the path serializer; unparseable entries give
                // null and are skipped.
                for (String providerLocation : serializedExpandedPaths.split(";")) {
                    Object node = this.pathSerializer.parsePath(providerLocation);
                    if (node != null) {
                        if (node instanceof ProviderPath) {
                            VolumeProvider provider = ((ProviderPath) node).getProvider();
                            // The provider's data cannot be shown yet. Its entry is opened now,
                            // and the exact location is queued with {expand, no select} for
                            // restorePendingFor.
                            if (!provider.isAvailable()) {

                                this.showItem(provider, true);

                                this.pendingExpansions.add(Pair.of((ProviderPath) node, new Boolean[]{ true, false }));
                                continue;
                            }
                        }

                        // Sections are skipped here so these entries cannot override the panel
                        // states restored above.
                        if (!(node instanceof PanelType)) {
                            this.showItem(node, true);
                        }
                    }
                }
            }

            String serializedDrillDownPaths = this.preferences.getSettings().getString("navigator.drillDownPaths");
            if (serializedDrillDownPaths != null) {
                log.debug("restoring drilldown paths {}", serializedDrillDownPaths);

                for (String folderPath : serializedDrillDownPaths.split(";")) {
                    Object node = this.pathSerializer.parsePath(folderPath);
                    if (node != null) {
                        log.debug("Restoring drilldown folder {} (type {})", node, node.getClass());

                        NavigatorTreeModel model = this.getModelOf(node);
                        if (model != null) {
                            // Looked up with the flag set to false, unlike the reveal paths, which
                            // pass true.
                            DefaultMutableTreeNode treeNode = model.findNode(node, false);
                            if (treeNode != null) {
                                this.drillDownPaths.add(new TreePath(treeNode.getPath()));
                            } else if (node instanceof ViewFolder) {
                                log.debug("Folder {} not loaded, stashing", node);
                                this.stashedFolders.add(((ViewFolder) node));
                            } else {
                                log.warn("ignoring invalid drilldown path entry {} of type {}", folderPath, node.getClass());
                            }
                        }
                    }
                }
            }

            // Only a ActivityRequest place carries a selection to restore.
            Place currentPlace = this.placeState.getCurrentPlace();
            // The selection comes from the current place, which is posted separately, not from the
            // lastSelection key.
            if (!(currentPlace instanceof ActivityRequest)) {
                return;
            }

            String serializedLastSelectedpath = ((ActivityRequest) currentPlace).getPath();
            if (serializedLastSelectedpath == null) {
                return;
            }

            log.debug("restoring selected paths {}", serializedLastSelectedpath);

            Object selection = this.pathSerializer.parsePath(serializedLastSelectedpath);
            if (selection == null) {
                return;
            }

            // A selection on an unavailable provider is queued with {no expand, select}. Any other
            // selection is revealed at once, and because restoring is still true, no place is
            // posted.
            if (selection instanceof ProviderPath && !((ProviderPath) selection).getProvider().isAvailable()) {
                this.pendingExpansions.add(Pair.of((ProviderPath) selection, new Boolean[]{ false, true }));
            } else {
                this.revealItem(selection, false, true);
            }

        } finally {
            this.restoring = false;
        }
    }

    /**
     * Replays and removes every queued entry for the given provider, in queue order; entries for
     * other providers stay queued. The iterator's remove keeps the loop valid while the list
     * shrinks.
     */
    void restorePendingFor(VolumeProvider provider) {

        for (Iterator<Pair<ProviderPath, Boolean[]>> iter = this.pendingExpansions.iterator(); iter.hasNext();) {
            Pair<ProviderPath, Boolean[]> record = iter.next();

            if (!record.first.getProvider().equals(provider)) {
                continue;
            }

            iter.remove();

            // The stored flags go straight to revealItem: index 0 is expand and index 1 is select.
            this.revealItem(record.first, record.second[0], record.second[1]);
        }
    }

    void activateLazyFolder(ViewNode folder) {
        // Acts only when the folder was stashed, and removing it first means this runs at most
        // once per folder. If no model or node is found, the folder has still left the stash.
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
            // The node's full path to root is stored, matching how drill-down paths are compared
            // and serialized.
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
        // DropMode.ON targets existing nodes rather than positions between rows, so a drop always
        // names a folder.
        tree.setDropMode(DropMode.ON);

        TreeTransferHandler transferHandler = new TreeTransferHandler(tree, this.volumeLookup, this.volumeRegistry, this.eventBus, this.scheduler, this.mediaManager, this.fileIndex, this.config, this.injector, this.preferences, this.features);
        tree.setTransferHandler(transferHandler);

        try {
            // The same handler also listens to the drop target, so it sees drag-over events as
            // well as the import.
            tree.getDropTarget().addDropTargetListener(transferHandler);
        } catch (TooManyListenersException e) {
        }

        // Binds the tree's "cut" key to Swing's shared cut action, which forwards to the tree's
        // transfer handler installed above.
        tree.getActionMap().put("cut", TransferHandler.getCutAction());
    }

    /**
     * Enables drag and drop onto the components of a category panel.
     *
     * @param panel
     *            panel to add drag and drop to
     * @param ownCategory
     *            category shown by the panel
     */
    private void configureTransfer(CategoryPanel panel, PanelType ownCategory) {

        // CategoryPanel is cast to JComponent, because the handler needs the Swing component that
        // receives drops.
        JComponent panelComponent = (JComponent) panel;
        DragAwareTransferHandler dropHandler = new DragAwareTransferHandler(panelComponent, ownCategory, this.volumeLookup, this.volumeRegistry, this.eventBus, this.scheduler, this.mediaManager, this.fileIndex, this.config, this.injector, this.preferences, this.features);
        panel.setTransferHandler(dropHandler);

        // The drag listener lets the panel respond while a drag hovers over it.
        dropHandler.setDragListener(new ExpansionStateAdapter(this, panel));
    }

    private void installPopupMenu(JTree tree) {

        // The callback rebuilds the menu on every show from the current selection. removeAll comes
        // first so items never accumulate across openings.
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

            // Compared by identity with the workspace section; the removable-devices section node
            // and any other type get an empty menu.
            if (selectedObject == PanelType.WORKSPACE) {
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
     * Builds the volume menu in groups: section-specific items, debug items, New Folder, clipboard
     * items, metadata items, Finder and drill-down, debug details, cache and settings. Separators
     * are added only after groups that produced items.
     */
    private void addVolumeMenuItems(JPopupMenu m, final JTree tree, ViewVolume selectedVolume) {

        boolean volumeAvailable = selectedVolume.isAvailable();

        VolumeProvider volumeProvider = selectedVolume.getProvider();
        VolumeKind volumeCategory = volumeProvider.getGroup();

        // custom commands depending on the category of the selected volume
        if (VolumeKind.WORKSPACE == volumeCategory) {
            m.add(this.injector.getActionInstance(RemoveFromViewAction.class, volumeProvider));
            m.add(this.injector.getActionInstance(RemoveOthersAction.class, volumeProvider));

            m.addSeparator();
        } else if (VolumeKind.REMOVABLE_DEVICES == volumeCategory) {

            MountPoint mountPoint = this.volumeLookup.findMountPointByPath(volumeProvider.getVolume());
            // Tracks whether the device group has items yet, so separators appear only between
            // non-empty groups. Example: on Windows, with debug off and metadata sets enabled, a
            // mounted writable device shows only the preset item, with no separator before it and
            // one after.
            boolean mountPointMenuSectionEntriesAvailable = false;

            if (DebugMode.isDebugEnabled()) {
                // action to show information about this device
                m.add(this.injector.getActionInstance(DeviceInfoAction.class, SwingUtilities.getWindowAncestor(tree), mountPoint));
                mountPointMenuSectionEntriesAvailable = true;
            }

            // Eject is offered only for mounted devices and never on Windows.
            if (volumeProvider.isMounted() && !Platform.isWindows()) {
                // action to eject this device
                m.add(this.injector.getActionInstance(EjectDeviceAction.class, mountPoint, volumeProvider));
                mountPointMenuSectionEntriesAvailable = true;
            }

            if (this.features.isEnabled(AddonFeature.METADATA_SETS)) {
                // assign preselected metadata template to device
                if (volumeProvider.isMounted() && volumeProvider.getVolume().getRoot().isWritable()) {
                    if (mountPointMenuSectionEntriesAvailable) {
                        m.addSeparator();
                    }

                    m.add(new ActionMenuItem("PreAssignMetadataPreset", this.injector.getActionInstance(AssignPresetAction.class, new DefaultSelection<>(volumeProvider.getVolume().getRoot()))));
                    mountPointMenuSectionEntriesAvailable = true;
                }
            }

            if (mountPointMenuSectionEntriesAvailable) {
                m.addSeparator();
            }
        }

        if (DebugMode.isDebugEnabled()) {
            m.add(new LogNodeAction(this, "Debug", selectedVolume));
        }

        // add actions depending on the indexing state of this volume
        FolderIndexEntry rootItem = volumeProvider.getRootEntry();
        Navigator model = this;

        // Without an index root entry there is no New Folder item. When present, the item is
        // disabled on read-only volumes.
        if (rootItem != null) {
            NewFolderAction newFolderMenuItem = this.injector.getActionInstance(NewFolderAction.class, volumeProvider.getVolume().getRoot());
            newFolderMenuItem.setEnabled(!rootItem.isVolumeReadOnly());
            m.add(newFolderMenuItem);
            m.addSeparator();
        }

        m.add(createCopyItem(tree, volumeAvailable));
        // The derived injector binds Navigator to model, so the created action receives that
        // instance.
        OffloadAction offloadMediaAction = this.injector.getActionInstance(OffloadAction.class, model);
        m.add(new ActionMenuItem("Offloading", offloadMediaAction));
        m.add(createPasteItem(tree));
        PasteAndRenameAction pasteAndRenameAction = this.injector.getActionInstance(PasteAndRenameAction.class, model);
        m.add(new ActionMenuItem("PasteAndRename", pasteAndRenameAction));

        m.addSeparator();

        // Paste Metadata is always on the volume menu; Import Metadata below appears only when
        // ImportFormat has a format for the enabled features.
        m.add(new ActionMenuItem("PasteMetadata", this.injector.getActionInstance(PasteMetadataAction.class, this, Resources.formatText("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")), model.getSelectionModel())));
        if (ImportFormat.hasFormatFor(this.features)) {
            m.add(new ActionMenuItem("ImportMetadata", this.injector.getActionInstance(ImportMetadataAction.class, Resources.formatText("Actions.Ellipsify", Resources.formatText("Actions.Import.Metadata")), this.selectionSubject)));
        }

        m.addSeparator();

        // The selection lambda is evaluated when the action asks for it, but volumeAvailable was
        // captured when the menu was built. An unavailable volume therefore yields an empty
        // selection.
        m.add(this.injector.getActionInstance(ShowInFinderAction.class, (SelectionModel<Object>) () -> volumeAvailable
                ? new DefaultSelection<>(volumeProvider.getVolume().getRoot()) : new DefaultSelection<>()));

        // The check box is bound to the shared drill-down action, so its state follows that
        // action.
        m.add(new NamedCheckBoxMenuItem("ToggleDrilldown", this.drillDownAction));

        if (DebugMode.isDebugEnabled()) {
            AbstractAction refreshAction = createRefreshAction(new ProviderPath(volumeProvider, FsPath.ROOT));
            refreshAction.setEnabled(volumeAvailable);
            m.add(refreshAction);
        }

        if(DebugMode.isDebugEnabled()) {
            m.add(new DisplayActions(selectedVolume.getInfo()));
        }

        // Folder details need the index root entry, so the item is skipped when it is null.
        if (DebugMode.isDebugEnabled() && rootItem != null) {
            m.add(this.injector.getActionInstance(FolderDetailsAction.class,
                    new ObservableSelection<Object>(new DefaultSelection<Object>(rootItem))));
        }

        m.addSeparator();

        ClearCacheRecursiveAction clearCacheRecursive = this.injector.getActionInstance(ClearCacheRecursiveAction.class, model);
        m.add(new ActionMenuItem("ClearCacheRecursive", clearCacheRecursive));

        // Volume settings appear only when the VOLUME_SETTINGS feature is enabled, after their own
        // separator.
        if (this.features.isEnabled(CodecSupport.VOLUME_SETTINGS)) {
            m.addSeparator();

            m.add(new ActionMenuItem("VolumeSettings", this.injector.getActionInstance(VolumeSettingsAction.class, model)));
        }
    }

    /**
     * Builds the folder menu. Create, rename and clipboard items, and the Finder group, need the
     * folder's info; without it they are skipped and a warning is logged. Create and rename are
     * disabled for folders that are not writable. Delete appears only when every selected node is
     * a ViewFolder.
     */
    private void addFolderMenuItems(JPopupMenu m, JTree tree, ViewFolder selectedFolder) {

        Folder folder = selectedFolder.getInfo();
        Navigator model = this;

        if (folder != null) {
            NewFolderAction newFolderMenuItem = this.injector.getActionInstance(NewFolderAction.class, folder);
            newFolderMenuItem.setEnabled(selectedFolder.getInfo().isWritable());
            m.add(newFolderMenuItem);

            m.addSeparator();
            RenameFolderAction renameFolderMenuItem = this.injector.getActionInstance(RenameFolderAction.class, folder);
            renameFolderMenuItem.setEnabled(selectedFolder.getInfo().isWritable());
            m.add(renameFolderMenuItem);

            m.add(createCopyItem(tree, true));
            OffloadAction offloadMediaAction = this.injector.getActionInstance(OffloadAction.class, model);
            m.add(new ActionMenuItem("Offloading", offloadMediaAction));
            m.add(createPasteItem(tree));
            PasteAndRenameAction pasteAndRenameAction = this.injector.getActionInstance(PasteAndRenameAction.class, model);
            m.add(new ActionMenuItem("PasteAndRename", pasteAndRenameAction));
        } else {
            log.warn("folder displayed in tree does not exist: {}", selectedFolder.getPath());
        }

        // getSelectionPaths returns null with no selection. With single selection it holds at most
        // one path.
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
                // One non-folder node is enough to drop Delete, so the loop stops there.
                allFolders = false;
                break;
            }

            if (allFolders) {
                m.add(new ActionMenuItem("Delete", this.injector.getActionInstance(DeleteAction.class, new ObservableSelection<>(new DefaultSelection<>(selected)))));
            }
        }

        // Unlike the volume menu, Paste Metadata here shares the ImportFormat condition with
        // Import Metadata.
        if (ImportFormat.hasFormatFor(this.features)) {
            m.addSeparator();
            m.add(new ActionMenuItem("PasteMetadata", this.injector.getActionInstance(PasteMetadataAction.class, this, Resources.formatText("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")), model.getSelectionModel())));
            m.add(new ActionMenuItem("ImportMetadata", this.injector.getActionInstance(ImportMetadataAction.class, Resources.formatText("Actions.Ellipsify", Resources.formatText("Actions.Import.Metadata")), this.selectionSubject)));
        }

        if (folder != null) {
            m.addSeparator();
            m.add(this.injector.getActionInstance(ShowInFinderAction.class, new ObservableSelection<Object>(new DefaultSelection<Object>(folder))));

            m.add(new NamedCheckBoxMenuItem("ToggleDrilldown", this.drillDownAction));

            if (DebugMode.isDebugEnabled()) {
                m.add(createRefreshAction(selectedFolder.getKey()));
            }

            if(DebugMode.isDebugEnabled()) {
                m.add(new DisplayActions(folder));
            }

            if (DebugMode.isDebugEnabled()) {
                m.add(this.injector.getActionInstance(FolderDetailsAction.class, new ObservableSelection<Object>(new DefaultSelection<Object>(folder))));
            }

            m.addSeparator();

            ClearCacheRecursiveAction clearCacheRecursive = this.injector.getActionInstance(ClearCacheRecursiveAction.class, model);
            m.add(new ActionMenuItem("ClearCacheRecursive", clearCacheRecursive));
        }
    }

    private static ActionMenuItem createCopyItem(JTree tree, boolean volumeAvailable) {
        return new ActionMenuItem("Copy", new CopyAction(Resources.getString("Actions.Copy"), tree));
    }

    private static ActionMenuItem createPasteItem(JTree tree) {
        return new ActionMenuItem("Paste", new PasteAction(Resources.getString("Actions.Paste"), tree));
    }

    /**
     * The refresh action receives this navigator together with the location to rescan.
     */
    private AbstractAction createRefreshAction(ProviderPath location) {

        return new RescanAction(this, Resources.getString("Navigator.Actions.Refresh"), location);
    }

    /**
     * Asks the provider to re-index the location's folder in REFRESH mode, passing this navigator
     * as the last argument. Only the single folder at that location is named here.
     */
    void refreshPlace(ProviderPath location) {

        log.debug("Refreshing {}", location);

        VolumeProvider provider = location.getProvider();

        provider.indexFolder(location.getPath(), IndexingMode.REFRESH, false, false, 1, this);
    }

    /**
     * Logs, at info level, the node's model state, expansion and index timestamps for a location.
     * When the location maps to no section, only the first line is logged.
     */
    void logDebugInfo(ProviderPath location) {
        this.log.info("Debug info for {} (volume provider id {}):", location, location.getProvider().getId());
        Pair<JTree, NavigatorTreeModel> treeAndModel = this.getTreeAndModel(location);
        if (treeAndModel == null) {
            return;
        }

        NavigatorTreeModel model = treeAndModel.second;
        JTree tree = treeAndModel.first;
        // Looked up with the flag set to false, so a missing node is logged as null rather than
        // created.
        DefaultMutableTreeNode node = model.findNode(location, false);
        this.log.info("   Model node for {} is {}", location, node);
        if (node != null) {
            this.log.info("   Expanded state: {}", tree.isExpanded(new TreePath(model.getPathToRoot(node))));
            this.log.info("   Num children: {}", node.getChildCount());
            this.log.info("   Is leaf: {}", model.isLeaf(node));
            // The node's user object is cast to ViewNode, so this expects the location to resolve
            // to a folder or volume node.
            ViewNode viewNode = (ViewNode) node.getUserObject();
            FolderIndexEntry indexing = viewNode.getEntry();
            this.log.info("   Children loaded: {}", viewNode.isLoaded());
            this.log.info("   Folder data last indexed: {}", indexing.getFolderDataLastIndexed());
            this.log.info("   Folder data for children last indexed: {}", indexing.getFolderDataForChildrenLastIndexed());
        }
    }
}
