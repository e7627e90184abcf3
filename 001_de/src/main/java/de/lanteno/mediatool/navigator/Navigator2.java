package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.ProviderShutdownEvent;
import de.lanteno.media.components.index.ProviderUnregisteredEvent;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.VolumeProviderEvent;
import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.ObservableSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The navigator panel of the main window: one collapsible category per {@link PanelType}, the
 * workspace and the removable devices each with a tree of their volumes and indexed folders, the
 * activity category with its jobs node. The selection of all trees is one {@link SelectionModel};
 * selection and expanded paths are kept in the settings under the keys of {@link Navigator}.
 */
@Singleton
public class Navigator2 implements Navigator {

    final Logger log = LoggerFactory.getLogger(Navigator2.class);

    final JPanel contentPanel = new JPanel(new PanelLayout());
    final Map<PanelType, JTree> trees = new EnumMap<>(PanelType.class);
    final Map<PanelType, CategoryPanel> categories = new EnumMap<>(PanelType.class);
    final ObservableSelection<TreePath> selectionSubject = new ObservableSelection<>();
    final MediaMetadataCache mediaManager;
    /** The folder to reveal and select once its tree node is inserted. */
    Folder activeVolume;

    private final SwingApplication application;
    private final IndexControl volumes;
    private final EventBus eventBus;
    private final CustomConfigLoader settings;
    private final PathBuilder pathBuilder;
    private final PathResolver pathResolver;
    private final MountPointRegistry mountPoints;
    private final SchedulerService scheduler;
    private final DescriptiveMetadataStore metadataStore;
    private final LockFactory locks;
    private final AppStore appStore;
    private final Set<TreePath> drillDownPaths = new HashSet<>();
    private JScrollPane scrollPane;
    private boolean updatingSelection;

    @Inject
    public Navigator2(SwingApplication application, IndexControl volumes, MediaMetadataCache mediaManager,
            EventBus eventBus, CustomConfigLoader settings, PathBuilder pathBuilder, PathResolver pathResolver,
            MountPointRegistry mountPoints, SchedulerService scheduler, DescriptiveMetadataStore metadataStore,
            LockFactory locks, AppStore appStore) {
        this.application = application;
        this.volumes = volumes;
        this.mediaManager = mediaManager;
        this.eventBus = eventBus;
        this.settings = settings;
        this.pathBuilder = pathBuilder;
        this.pathResolver = pathResolver;
        this.mountPoints = mountPoints;
        this.scheduler = scheduler;
        this.metadataStore = metadataStore;
        this.locks = locks;
        this.appStore = appStore;
    }

    @Override
    public JComponent createComponent(Component parent) {
        if (scrollPane != null) {
            return scrollPane;
        }
        for (PanelType type : PanelType.values()) {
            CategoryPanel category = new CategoryPanel(application, type);
            PanelModel model = new PanelModel(type);
            JTree tree = new JTree(model);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setCellRenderer(new MediaTreeCellRenderer(this, eventBus));
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.addTreeExpansionListener(new ExpansionRevalidator(this));
            tree.addTreeWillExpandListener(new FolderLoader());
            tree.addTreeSelectionListener(e -> onTreeSelection(tree, e.getNewLeadSelectionPath()));
            if (type != PanelType.ACTIVITY) {
                model.addTreeModelListener(new NodeInsertListener(this));
                tree.setDragEnabled(true);
                tree.setTransferHandler(new TreeTransferHandler(tree, mountPoints, volumes, eventBus, scheduler,
                        mediaManager, metadataStore, locks, application, settings, appStore));
                DragAwareTransferHandler panelDrop = new DragAwareTransferHandler(category, type, mountPoints,
                        volumes, eventBus, scheduler, mediaManager, metadataStore, locks, application, settings, appStore);
                panelDrop.setDragListener(new DragListener() {
                    @Override
                    public void onEnter() {
                        category.setHighlighted(true);
                    }

                    @Override
                    public void onExit() {
                        category.setHighlighted(false);
                    }
                });
                category.setTransferHandler(panelDrop);
            } else {
                model.insertNodeInto(new DefaultMutableTreeNode(JobKind.JOBS, false), model.root(), 0);
            }
            category.addComponent(tree);
            trees.put(type, tree);
            categories.put(type, category);
            contentPanel.add(category);
        }
        eventBus.subscribe(e -> SwingUtilities.invokeLater(this::refresh), VolumeProviderEvent.class);
        eventBus.subscribe(e -> SwingUtilities.invokeLater(this::refresh), VolumeProviderNotification.class);
        eventBus.subscribe(e -> SwingUtilities.invokeLater(this::refresh), ProviderUnregisteredEvent.class);
        eventBus.subscribe(e -> SwingUtilities.invokeLater(this::refresh), ProviderShutdownEvent.class);
        selectionSubject.addChangeListener((from, to) -> showSelection(to));
        refresh();

        scrollPane = new JScrollPane(contentPanel);
        scrollPane.getViewport().setLayout(new ViewportSizeLayout(ViewportMode.WIDTH));
        scrollPane.setBorder(null);
        scrollPane.setMinimumSize(defaultSize);
        scrollPane.setPreferredSize(defaultSize);
        scrollPane.addComponentListener(new ResizeRevalidator(this));
        return scrollPane;
    }

    @Override
    public void install() {
    }

    @Override
    public void uninstall() {
        saveState();
    }

    /** Brings the volume nodes of the workspace and device trees in line with the index's volumes. */
    @Override
    public void refresh() {
        for (PanelType type : new PanelType[] { PanelType.WORKSPACE, PanelType.REMOVABLE_DEVICES }) {
            JTree tree = trees.get(type);
            if (tree == null) {
                continue;
            }
            PanelModel model = (PanelModel) tree.getModel();
            DefaultMutableTreeNode root = model.root();
            List<VolumeProvider> current = volumes.findVolumes(
                    type == PanelType.WORKSPACE ? VolumeKind.WORKSPACE : VolumeKind.REMOVABLE_DEVICES);
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
                if (!current.contains(((ViewNode) child.getUserObject()).getProvider())) {
                    model.removeNodeFromParent(child);
                }
            }
            for (VolumeProvider provider : current) {
                if (findChild(root, provider, FsPath.ROOT) == null) {
                    model.insertNodeInto(new DefaultMutableTreeNode(ViewNode.create(provider, provider.getRootEntry())),
                            root, root.getChildCount());
                }
            }
            categories.get(type).setEmpty(root.getChildCount() == 0);
        }
        contentPanel.revalidate();
    }

    /** Selects and expands what the settings hold from the last run. */
    @Override
    public void restoreState() {
        DataStore store = settings.getSettings();
        String[] expanded = store.getStringArray(expandedPathsKey);
        if (expanded != null) {
            for (String path : expanded) {
                TreePath treePath = toTreePath(path);
                if (treePath != null) {
                    trees.get(panelTypeOf(treePath)).expandPath(treePath);
                }
            }
        }
        String[] drillDowns = store.getStringArray(drillDownPathsKey);
        if (drillDowns != null) {
            for (String path : drillDowns) {
                TreePath treePath = toTreePath(path);
                if (treePath != null) {
                    drillDownPaths.add(treePath);
                }
            }
        }
        String selection = store.getString(lastSelectionKey);
        TreePath selected = selection == null ? null : toTreePath(selection);
        if (selected != null) {
            selectionSubject.setSelection(new DefaultSelection<>(selected));
        }
    }

    private void saveState() {
        DataStore store = settings.getSettings();
        List<String> expanded = new ArrayList<>();
        for (JTree tree : trees.values()) {
            Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
            while (paths != null && paths.hasMoreElements()) {
                String path = toPathString(paths.nextElement());
                if (path != null) {
                    expanded.add(path);
                }
            }
        }
        store.putStringArray(expandedPathsKey, expanded.toArray(new String[0]));
        List<String> drillDowns = new ArrayList<>();
        for (TreePath path : drillDownPaths) {
            String s = toPathString(path);
            if (s != null) {
                drillDowns.add(s);
            }
        }
        store.putStringArray(drillDownPathsKey, drillDowns.toArray(new String[0]));
        TreePath selected = selectionSubject.selection().first();
        String selection = selected == null ? null : toPathString(selected);
        if (selection != null) {
            store.putString(lastSelectionKey, selection);
        }
    }

    @Override
    public boolean canDrop(VolumeProvider target, FsPath sourcePath) {
        if (target == null || !target.isAvailable()) {
            return false;
        }
        FolderIndexEntry root = target.getRootEntry();
        return root == null || !root.isRemovableDriveRoot() || target.getGroup() == VolumeKind.WORKSPACE;
    }

    /** True when the path is shown as a drill-down. */
    @Override
    public boolean isExpanded(TreePath path) {
        return drillDownPaths.contains(path);
    }

    /** True for volume and folder nodes, the ones that can be shown as a drill-down. */
    @Override
    public boolean isDrillDown(TreePath path) {
        return path != null && userObject(path) instanceof ViewNode;
    }

    @Override
    public boolean isSelectable(TreePath node) {
        return node != null && (userObject(node) instanceof ViewNode || userObject(node) instanceof JobKind);
    }

    /** True while the volume of the node is being indexed; the tree shows it busy. */
    @Override
    public boolean isVisibleNode(TreePath navigatorPath) {
        Object object = navigatorPath == null ? null : userObject(navigatorPath);
        return object instanceof ViewVolume && ((ViewVolume) object).getProvider().isIndexing();
    }

    /** Shows the path as a drill-down, or no longer. */
    @Override
    public void toggleDrillDown(TreePath path) {
        if (!drillDownPaths.remove(path)) {
            drillDownPaths.add(path);
        }
        JTree tree = trees.get(panelTypeOf(path));
        if (tree != null) {
            tree.repaint();
        }
    }

    @Override
    public SelectionModel<TreePath> getSelectionModel() {
        return selectionSubject;
    }

    /**
     * How many levels below the nearest shown node the path lies; less than zero when it lies in the
     * selected folder.
     */
    @Override
    public int indexOf(ProviderPath path) {
        TreePath selected = selectionSubject.selection().first();
        if (selected != null && userObject(selected) instanceof ViewNode) {
            ViewNode node = (ViewNode) userObject(selected);
            if (node.getProvider().equals(path.getProvider()) && startsWith(path.getPath(), node.getPath())) {
                return -1;
            }
        }
        DefaultMutableTreeNode shown = null;
        for (JTree tree : trees.values()) {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount() && shown == null; i++) {
                DefaultMutableTreeNode volume = (DefaultMutableTreeNode) root.getChildAt(i);
                if (((ViewNode) volume.getUserObject()).getProvider().equals(path.getProvider())) {
                    shown = volume;
                }
            }
        }
        if (shown == null) {
            return path.getPath().size();
        }
        int depth = 0;
        Iterator<String> names = path.getPath().iterator();
        while (names.hasNext()) {
            DefaultMutableTreeNode next = null;
            FsPath childPath = path.getPath().subpath(0, depth + 1);
            for (int i = 0; i < shown.getChildCount() && next == null; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) shown.getChildAt(i);
                if (((ViewNode) child.getUserObject()).getPath().equals(childPath)) {
                    next = child;
                }
            }
            names.next();
            if (next == null) {
                break;
            }
            shown = next;
            depth++;
        }
        return path.getPath().size() - depth;
    }

    PanelModel modelForPath(TreePath path) {
        return (PanelModel) trees.get(panelTypeOf(path)).getModel();
    }

    private PanelType panelTypeOf(TreePath path) {
        return (PanelType) ((DefaultMutableTreeNode) path.getPathComponent(0)).getUserObject();
    }

    private void onTreeSelection(JTree tree, TreePath path) {
        if (updatingSelection || path == null) {
            return;
        }
        for (JTree other : trees.values()) {
            if (other != tree) {
                other.clearSelection();
            }
        }
        selectionSubject.setSelection(new DefaultSelection<>(path));
    }

    private void showSelection(Sequence<TreePath> selection) {
        TreePath path = selection.first();
        if (path == null) {
            return;
        }
        updatingSelection = true;
        try {
            for (Map.Entry<PanelType, JTree> e : trees.entrySet()) {
                if (e.getKey() == panelTypeOf(path)) {
                    e.getValue().makeVisible(path);
                    e.getValue().setSelectionPath(path);
                    e.getValue().scrollPathToVisible(path);
                } else {
                    e.getValue().clearSelection();
                }
            }
        } finally {
            updatingSelection = false;
        }
        String s = toPathString(path);
        if (s != null) {
            settings.getSettings().putString(lastSelectionKey, s);
        }
    }

    private String toPathString(TreePath path) {
        PanelType type = panelTypeOf(path);
        Object object = userObject(path);
        if (object instanceof JobKind) {
            return pathBuilder.buildPath(type, (JobKind) object);
        }
        if (object instanceof ViewNode) {
            ViewNode node = (ViewNode) object;
            return pathBuilder.buildPath(type, node.getProvider(), node.getPath().toString());
        }
        return null;
    }

    /** The tree path of a path string built by {@link PathBuilder}, loading folder nodes on the way. */
    private TreePath toTreePath(String path) {
        PanelType type;
        Object target;
        try {
            type = pathResolver.parseRootType(path);
            target = pathResolver.parsePath(path);
        } catch (IllegalArgumentException e) {
            log.debug("Ignoring unknown navigator path {}", path);
            return null;
        }
        JTree tree = type == null ? null : trees.get(type);
        if (tree == null || target == null) {
            return null;
        }
        DefaultMutableTreeNode root = ((PanelModel) tree.getModel()).root();
        if (target instanceof JobKind) {
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
                if (child.getUserObject() == target) {
                    return new TreePath(child.getPath());
                }
            }
            return null;
        }
        ProviderPath providerPath = target instanceof ProviderPath ? (ProviderPath) target
                : target instanceof VolumeProvider ? new ProviderPath((VolumeProvider) target, FsPath.ROOT) : null;
        if (providerPath == null) {
            return null;
        }
        DefaultMutableTreeNode node = findChild(root, providerPath.getProvider(), FsPath.ROOT);
        FsPath full = providerPath.getPath();
        for (int depth = 1; node != null && depth <= full.size(); depth++) {
            loadChildren((PanelModel) tree.getModel(), node);
            node = findChild(node, providerPath.getProvider(), full.subpath(0, depth));
        }
        return node == null ? null : new TreePath(node.getPath());
    }

    private DefaultMutableTreeNode findChild(DefaultMutableTreeNode parent, VolumeProvider provider, FsPath path) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            Object object = child.getUserObject();
            if (object instanceof ViewNode && ((ViewNode) object).getProvider().equals(provider)
                    && ((ViewNode) object).getPath().equals(path)) {
                return child;
            }
        }
        return null;
    }

    /** Adds the indexed sub-folders of a volume or folder node, once. */
    private void loadChildren(PanelModel model, DefaultMutableTreeNode node) {
        if (!(node.getUserObject() instanceof ViewNode)) {
            return;
        }
        ViewNode viewNode = (ViewNode) node.getUserObject();
        if (viewNode.isLoaded()) {
            return;
        }
        viewNode.setLoaded(true);
        for (FolderIndexEntry entry : viewNode.getProvider().getIndexEntries(viewNode.getPath())) {
            ViewNode child = ViewNode.create(viewNode.getProvider(), entry);
            if (findChild(node, child.getProvider(), child.getPath()) == null) {
                model.insertNodeInto(new DefaultMutableTreeNode(child), node, node.getChildCount());
            }
        }
    }

    private static boolean startsWith(FsPath path, FsPath prefix) {
        if (prefix.size() > path.size()) {
            return false;
        }
        Iterator<String> a = path.iterator();
        for (String segment : prefix) {
            if (!segment.equals(a.next())) {
                return false;
            }
        }
        return true;
    }

    private static Object userObject(TreePath path) {
        return ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /** Loads a node's folders before it expands. */
    private final class FolderLoader implements TreeWillExpandListener {
        @Override
        public void treeWillExpand(TreeExpansionEvent event) {
            JTree tree = (JTree) event.getSource();
            loadChildren((PanelModel) tree.getModel(), (DefaultMutableTreeNode) event.getPath().getLastPathComponent());
        }

        @Override
        public void treeWillCollapse(TreeExpansionEvent event) {
        }
    }

    /** The tree model of one category. */
    static final class PanelModel extends DefaultTreeModel {
        private final PanelType panelType;

        PanelModel(PanelType panelType) {
            super(new DefaultMutableTreeNode(panelType), true);
            this.panelType = panelType;
        }

        PanelType getPanelType() {
            return panelType;
        }

        DefaultMutableTreeNode root() {
            return (DefaultMutableTreeNode) getRoot();
        }
    }
}
