/*
 * Swing tree model for one navigator section. The root wraps the section, its children are volume
 * nodes or one jobs node for the activity section, and folder nodes below them are listed lazily
 * from each provider. Nodes are found by provider and path in a depth-first search that prunes
 * non-ancestor branches and can load folders on the way. Siblings are inserted in sorted position,
 * and a node whose user object equals an existing one is skipped. Event handlers are subscribed in
 * the constructor; populate must then be called once, and many entry points assert, directly or
 * through getRootNode, that they run on the event dispatch thread.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import de.lanteno.base.Named2;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexPlainEvent;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.ProviderCache;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.ProviderQueue;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.events.BrowseViewFilterEvent;
import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventBus;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.plaf.dark.HighlightTreeModel;

import java.text.Collator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatorTreeModel extends DefaultTreeModel implements HighlightTreeModel
{
    static Logger log = LoggerFactory.getLogger(NavigatorTreeModel.class);

    private final NavigatorSection rootType;
    private final MediaManager providers;
    private final EventBus bus;
    /**
     * Compares names by the default locale's rules, so sibling order follows that locale rather
     * than raw character codes.
     */
    private final Collator collator = Collator.getInstance(Locale.getDefault());
    private final JTree tree;
    final Navigator navigator;
    private final SwingApplication services;
    /**
     * Looked up lazily in isPathHighlighted; once non-null it also marks that the filter-event
     * repaint subscription exists, so that subscription is made only once.
     */
    private BrowseView highlighter;
    final DataStore messages;
    /**
     * Set at the end of populate; in this class it is only written to a trace log.
     */
    private Date modelInitTime;
    /**
     * Guarded by the lock on this model, so populate runs at most once.
     */
    private boolean populated;

    public NavigatorTreeModel(final NavigatorSection rootType, final JTree tree, final Navigator navigator, final MediaManager providers, final EventBus bus,
            DataStore messages, SwingApplication services)
    {
        super(new DefaultMutableTreeNode(rootType));
        EdtChecks.assertEdt();
        this.rootType = rootType;
        this.tree = tree;
        this.navigator = navigator;
        this.providers = providers;
        this.bus = bus;
        this.services = services;
        this.messages = messages;

        // Handlers are subscribed before populate, and each one keeps a reference to this model.
        registerEventHandlers();
    }

    void populate()
    {
        synchronized (this)
        {
            // A second call fails with IllegalStateException; the flag is set under the lock
            // before any nodes are added.
            Preconditions.checkState(populated == false, "Populate has already been called");
            populated = true;
        }
        // Workspace and removable-device sections get one node per visible volume. The activity
        // section gets a single jobs node that does not allow children, so isLeaf reports it as a
        // leaf.
        if (rootType == NavigatorSection.WORKSPACE)
            loadProviderNodes(VolumeKind.WORKSPACE);
        else if (rootType == NavigatorSection.REMOVABLE_DEVICES)
            loadProviderNodes(VolumeKind.REMOVABLE_DEVICES);
        else if (rootType == NavigatorSection.ACTIVITY)
            insertNodeInto(new DefaultMutableTreeNode(JobsSection.JOBS, false), getRootNode(), 0);

        modelInitTime = new Date();
    }

    @Override
    public boolean isPathHighlighted(TreePath path)
    {
        // A path is highlighted only when it lies at or below the current selection, drilldown is
        // on for the selection, and the path itself is expanded; with no selection nothing is
        // highlighted.
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null)
        {
            if (selectionPath.isDescendant(path))
            {
                /* if drilldown is off for selection path descendants will not be highlighted */
                if (navigator.isPathExpanded(selectionPath))
                {
                    // On first use the browse view is obtained from the injector, and the tree is
                    // subscribed to repaint on every browse-view filter change.
                    if (highlighter == null)
                    {
                        highlighter = services.getInjector().getInstance(BrowseView.class);
                        bus.subscribe((BrowseViewFilterEvent e) -> {
                            tree.repaint();
                        }, BrowseViewFilterEvent.class);
                    }
                    return navigator.isPathExpanded(path);
                }
            }
        }
        return false;
    }

    public DefaultMutableTreeNode getRootNode()
    {
        EdtChecks.assertEdt();
        return (DefaultMutableTreeNode) super.getRoot();
    }

    @Override
    public boolean isLeaf(Object node)
    {
        log.trace("Checking isLeaf for {}", node);
        EdtChecks.assertEdt();

        if (node instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
            boolean isLeaf = false;

            // The checks run in order: real children come first, then nodes that forbid children.
            // Only childless nodes that allow children reach the user-object checks.
            if (mutableNode.isLeaf() == false)
            {
                log.trace("is no leaf because node has children");
                isLeaf = false;
            }
            else if (mutableNode.getAllowsChildren() == false)
            {
                log.trace("is leaf because node does not allow children");
                isLeaf = true;
            }
            else
            {
                Object userObject = mutableNode.getUserObject();

                if (userObject instanceof ViewVolume)
                {
                    // In this branch the node already has no children, so a volume node here is
                    // reported as a leaf.
                    isLeaf = !((ViewVolume) userObject).isAvailable() || mutableNode.isLeaf();
                }
                else if (userObject instanceof ViewFolder)
                {
                    ViewFolder folder = (ViewFolder) userObject;
                    boolean childDataIsUpToDate = isFolderChildDataUpToDate(folder);
                    // A folder shows as a leaf only when its data has a last-modified date, its
                    // children were loaded and it has none; an unloaded folder keeps its expand
                    // handle.
                    isLeaf = childDataIsUpToDate && folder.isLoaded() && mutableNode.isLeaf();

                    log.trace("folder is leaf = {} because loaded={}, childDataIsUpToDate={}, node.isLeaf={}", isLeaf, folder.isLoaded(), childDataIsUpToDate,
                            mutableNode.isLeaf());
                }
            }
            // Other user objects, such as the section root without children, fall through with
            // isLeaf still false.
            return isLeaf;
        }
        return super.isLeaf(node);
    }

    private boolean isFolderChildDataUpToDate(ViewFolder folder)
    {
        FolderEntry folderData = folder.getFolderEntry();
        Date folderDataLastIndexed = folderData.getLastModifiedDate();
        Date childrenLastIndexed = folderData.getCreatedDate();
        log.trace("Childdata up to date check for {}, folderDataLastIndexed = {}, childrenLastIndexed = {}, modelInitialized = {}", folder,
                childrenLastIndexed, folderDataLastIndexed, modelInitTime);

        // Only the last-modified date decides the result; the created date and the init time are
        // read just for the trace log.
        return folderDataLastIndexed != null;
    }

    /**
     * Tries to find the tree node that corresponds to the argument object.
     */
    DefaultMutableTreeNode findNodeFor(Object who, boolean loadIfNotExist)
    {
        EdtChecks.assertEdt();

        // Dispatches on the argument's type: providers map to their root path, volumes and folders
        // to their id. Null or any other type ends in IllegalArgumentException, and jobs sections
        // are found only in the activity model.
        if (who instanceof FileSystemProvider)
            return findFolderNode(new ProviderPath((FileSystemProvider) who, FsPath.ROOT), loadIfNotExist);
        if (who instanceof ViewVolume)
            return findFolderNode(((ViewVolume) who).getId(), loadIfNotExist);
        if (who instanceof ViewFolder)
            return findFolderNode(((ViewFolder) who).getId(), loadIfNotExist);
        if (who instanceof ProviderPath)
            return findFolderNode((ProviderPath) who, loadIfNotExist);
        if (who instanceof JobsSection)
            return findActivityNode((JobsSection) who);

        throw new IllegalArgumentException("Cannot find a node for an object of this type: " + who);
    }

    void expandNode(DefaultMutableTreeNode node, boolean forceIndex, boolean forceIndexOnChildFolders)
    {
        Object userObject = node.getUserObject();
        if (userObject instanceof NavigatorNode)
        {
            NavigatorNode targetNode = (NavigatorNode) userObject;
            // Children are listed from the provider only while the node is not yet marked loaded.
            if (targetNode.isLoaded() == false)
            {
                loadChildren(node);
            }

            ProviderPath id = targetNode.getId();
            // The node itself is scheduled with a timeout value of 1000, while each child folder
            // below gets 50.
            if (forceIndex)
                scheduleIndex(id, IndexingMode.NORMAL, 1000);

            // Children are copied to an array before scheduling, and each child's path is combined
            // with this node's provider; every child must hold a NavigatorNode or the cast fails.
            if (forceIndexOnChildFolders)
            {
                Iterator<TreeNode> children = Iterators.forEnumeration(node.children());
                NavigatorNode[] nodeArray = Iterators.toArray(Iterators.transform(children, (child) -> {
                    return (NavigatorNode) ((DefaultMutableTreeNode) child).getUserObject();
                }), NavigatorNode.class);
                for (NavigatorNode node2 : nodeArray)
                {
                    ProviderPath id2 = new ProviderPath(id.getProvider(), node2.getPath());
                    scheduleIndex(id2, IndexingMode.NORMAL, 50);
                }
            }
        }
    }

    private DefaultMutableTreeNode findActivityNode(JobsSection section)
    {
        // Only the activity section holds jobs nodes; other models and unmatched sections return
        // null. The match is by identity.
        if (rootType == NavigatorSection.ACTIVITY)
        {
            DefaultMutableTreeNode root = getRootNode();
            for (int i = 0; i < root.getChildCount(); ++i)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
                if (node.getUserObject() instanceof JobsSection)
                {
                    if (node.getUserObject() == section)
                        return node;
                }
            }
        }
        return null;
    }

    private void loadChildren(DefaultMutableTreeNode targetNode)
    {
        // The target must hold a NavigatorNode, since getVolumePathOf returns null otherwise and
        // the next line would fail.
        ProviderPath volumePath = getVolumePathOf(targetNode);
        log.trace("loading children for {}, path={}", targetNode, volumePath);
        FileSystemProvider provider = volumePath.getProvider();
        List<FolderEntry> folders = provider.listFolders(volumePath.getPath());
        for (FolderEntry childPath : folders)
        {
            log.trace("making folder node for {}:{}", provider.getName(), childPath);
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new ViewFolder(provider, childPath));
            // Each child is placed in sorted position; a -1 means a child with an equal user
            // object exists, and that folder is skipped.
            int insertPos = findInsertIndex(targetNode, childNode);
            try
            {
                if (insertPos != -1)
                    insertNodeInto(childNode, targetNode, insertPos);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // An out-of-range insert position is logged with the parent's child count and then
                // rethrown.
                log.error("Exception inserting node for child path " + childPath + " at position " + insertPos + ", loading folder node for " + volumePath
                        + ", parentNode.childCount = " + targetNode.getChildCount());
                throw e;
            }
        }

        Object userObject = targetNode.getUserObject();
        if (userObject instanceof NavigatorNode)
        {
            NavigatorNode navigatorNode = (NavigatorNode) userObject;
            // The loaded flag is set after all inserts, and the navigator is told once per load.
            navigatorNode.setLoaded(true);
            navigator.onFolderLoaded(navigatorNode);
        }
    }

    private ProviderPath getVolumePathOf(DefaultMutableTreeNode node)
    {
        Object userObject = node.getUserObject();
        if (userObject instanceof NavigatorNode)
            return ((NavigatorNode) userObject).getId();
        return null;
    }

    private void loadProviderNodes(VolumeKind type)
    {
        log.trace("Loading provider nodes for {}", type);
        // Every provider of the given kind is passed to addProviderNode, which drops those not
        // visible in this section.
        List<FileSystemProvider> providers = this.providers.getVolumesFor(type);
        providers.forEach((FileSystemProvider provider) -> {
            addProviderNode(provider);
        });
        log.trace("Loaded provider nodes for {}: {}", type, providers);
    }

    MutableTreeNode addProviderNode(FileSystemProvider provider)
    {
        // Returns null when the provider belongs to another section or a node with an equal user
        // object already exists.
        if (isProviderVisible(provider))
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ViewVolume(provider, provider.getRootFolder()));
            DefaultMutableTreeNode rootNode = getRootNode();
            int index = findInsertIndex(rootNode, node);
            if (index != -1)
            {
                insertNodeInto(node, rootNode, index);
                // The new volume's first level of folders is loaded at once, without scheduling
                // indexing.
                expandNode(node, false, false);
                return node;
            }
        }
        return null;
    }

    final void addFolderNode(ViewFolder folder)
    {
        // The parent is found with lazy loading. That load may already list the new folder, in
        // which case the existing child just gets the new data.
        DefaultMutableTreeNode parent = findFolderNode(folder.getId().getParent(), true);
        if (parent != null)
        {
            DefaultMutableTreeNode childWithPath = findChildWithVolumePath(parent, folder.getId());
            if (childWithPath != null)
            {
                childWithPath.setUserObject(folder);
                nodeChanged(childWithPath);
            }
            else
            {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
                int insertIndex = findInsertIndex(parent, node);
                // The else branch is reached when no child has this id but one has an equal user
                // object.
                if (insertIndex != -1)
                    insertNodeInto(node, parent, insertIndex);
                else
                    log.warn("Ignoring add request for already existing folder node for {}", folder.getId());
            }
        }
        else
            log.warn("Ignoring add request for folder node for {}. parent not in model", folder.getId());
    }

    private DefaultMutableTreeNode findChildWithVolumePath(DefaultMutableTreeNode parent, ProviderPath volumePath)
    {
        Enumeration<TreeNode> children = parent.children();
        while (children.hasMoreElements())
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            Object userObject = child.getUserObject();
            if (userObject instanceof NavigatorNode)
            {
                // Children are compared by id; a child without a NavigatorNode before the match
                // makes the search throw IllegalStateException.
                if (((NavigatorNode) userObject).getId().equals(volumePath))
                    return child;
            }
            else
                throw new IllegalStateException("findChildWithVolumePath called on node that contains non volume-path children" + userObject);
        }
        return null;
    }

    /**
     * Removes the node from the tree if it exists in the tree.
     */
    void removeFolderNode(ProviderPath folderVolumePath)
    {
        DefaultMutableTreeNode foundNode = findFolderNode(folderVolumePath, false);

        // removeNodeFromParent also fires the model's node-removal event to its listeners.
        if (foundNode != null)
            removeNodeFromParent(foundNode);
        else
            log.warn("Node to be removed for {} not found", folderVolumePath);
    }

    DefaultMutableTreeNode findFolderNode(ProviderPath volumePathToFind, boolean loadIfNotExist)
    {
        DefaultMutableTreeNode rootNode = getRootNode();

        // The search runs in two steps: first the volume node for the provider's root, then the
        // target below it.
        DefaultMutableTreeNode volumeNode = getVolumePathNode(rootNode, new ProviderPath(volumePathToFind.getProvider(), FsPath.ROOT), loadIfNotExist);

        if (volumeNode == null)
            log.warn("Folder node requested for unknown provider, path was {}", volumePathToFind);

        if (volumeNode != null)
        {
            // A root path is answered by the volume node itself, without a second search.
            if (FsPath.ROOT.equals(volumePathToFind.getPath()))
            {
                return volumeNode;
            }

            return getVolumePathNode(volumeNode, volumePathToFind, loadIfNotExist);
        }
        return null;
    }

    private DefaultMutableTreeNode getVolumePathNode(DefaultMutableTreeNode current, ProviderPath pathToLoad, boolean loadIfNotExist)
    {
        log.trace("getVolumePathNode called for {}, searching from {}", pathToLoad, current.getUserObject());
        Preconditions.checkNotNull(current, "null node for %s", pathToLoad);
        Preconditions.checkNotNull(pathToLoad, "null volume path for %s", current);

        Object userObject = current.getUserObject();
        if (userObject instanceof NavigatorNode)
        {
            NavigatorNode navigatorNode = (NavigatorNode) userObject;
            // Other providers and paths that are not ancestors of the target end this branch, so
            // only one chain of folders is descended. Example: searching /a/b from a volume with
            // children /a and /c descends only into /a.
            if (navigatorNode.getProvider().equals(pathToLoad.getProvider()) == false)
                return null;
            if (navigatorNode.getPath().equals(pathToLoad.getPath()))
                return current;
            if (navigatorNode.getPath().isAncestorOf(pathToLoad.getPath()) == false)
                return null;
            // An unloaded folder on the way is listed from its provider only when loading was
            // requested; otherwise the search sees only the existing nodes.
            if (navigatorNode.isLoaded() == false && loadIfNotExist)
            {
                log.trace("loading folder node {} lazily during getVolumePathNode", current);
                loadChildren(current);
            }
        }

        // Nodes without a NavigatorNode, such as the section root, are not pruned, so all their
        // children are searched.
        for (int i = 0; i < current.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) current.getChildAt(i);
            DefaultMutableTreeNode findVolumePathNode = getVolumePathNode(childNode, pathToLoad, loadIfNotExist);
            if (findVolumePathNode != null)
                return findVolumePathNode;
        }

        log.trace("getVolumePathNode found nothing");
        return null;
    }

    private void registerEventHandlers()
    {
        bus.subscribe(new ProviderAddedHandler(this), IndexPlainEvent.class);
        bus.subscribe(new ProviderRemovedHandler(this), ProviderQueue.class);
        bus.subscribe(new ProviderReindexHandler(this), ProviderCache.class);
        bus.subscribe(new FolderEventHandler(this), IndexEvent.class);
        bus.subscribe(new FolderEventListener(this), VolumeProviderResourceEvent.class);
    }

    void scheduleIndex(ProviderPath path, IndexingMode mode, int timeout)
    {
        // Each call creates and starts a new worker; the timeout value is passed through
        // unchanged.
        IndexingWorker task = new IndexingWorker(this, path, mode, timeout);
        task.execute();
    }

    boolean isProviderVisible(FileSystemProvider provider)
    {
        // Only workspace and removable-device volumes are shown, each in its own section; every
        // other kind is hidden in all sections.
        switch (provider.getKind())
        {
            case WORKSPACE:
                return rootType == NavigatorSection.WORKSPACE;
            case REMOVABLE_DEVICES:
                return rootType == NavigatorSection.REMOVABLE_DEVICES;
            default:
                return false;
        }
    }

    String folderPathString(ViewFolder selection)
    {
        // Missing folders along the way are loaded to find the node, and then its full tree path
        // is formatted.
        return pathToString(new TreePath(getPathToRoot(findFolderNode(selection.getId(), true))));
    }

    /*
     * Returns a string description of the path to the provider. All parts of the path
     * are separated by a slash.
     */
    String pathToString(TreePath path)
    {
        StringBuilder s = new StringBuilder();
        DefaultMutableTreeNode sectionNode = getRootNode();

        for (Object pc : path.getPath())
        {
            // The section root is written as the section's enum name; other components use their
            // volume path name, folder name or jobs name. Example: folder Photos on a volume with
            // path name Media gives /WORKSPACE/Media/Photos.
            if (pc == sectionNode)
                s.append("/").append(rootType.name());
            else
            {
                Object component = pc;
                if (pc instanceof DefaultMutableTreeNode)
                    component = ((DefaultMutableTreeNode) pc).getUserObject();
                s.append("/").append(componentName(component));
            }
        }

        return s.toString();
    }

    private static String componentName(Object component)
    {
        if (component instanceof ViewVolume)
            return ((ViewVolume) component).getProvider().getPathName();
        if (component instanceof ViewFolder)
            return ((ViewFolder) component).getName();
        if (component instanceof JobsSection)
            return ((JobsSection) component).name();
        // Any other component type throws IllegalArgumentException.
        throw new IllegalArgumentException("unknown pathComponent " + component.getClass().getName());
    }

    /**
     * Tries to find the node in parent's list of children that has the same user object as the
     * argument newNode.
     * 
     * @return -1 if parent already contains a node with the user object of newNode, else a valid
     *         index for insertion
     */
    private int findInsertIndex(DefaultMutableTreeNode parent, DefaultMutableTreeNode newNode)
    {
        // Returns the first index whose child sorts after the new node. Example: with children
        // Alpha and Gamma and a new Beta, Alpha compares below and Gamma above, so 1 is returned;
        // with no larger child the node goes at the end.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            DefaultMutableTreeNode existingChild = (DefaultMutableTreeNode) parent.getChildAt(i);
            // A duplicate is detected only if it appears before the first child that sorts after
            // the new node.
            if (existingChild.getUserObject().equals(newNode.getUserObject()))
                return -1;
            int compared = compareNodes(existingChild, newNode);
            log.trace("Comparing nodes {}, {} returned {}", existingChild.getUserObject(), newNode.getUserObject(), compared);
            if (compared > 0)
                return i;
        }
        return childCount;
    }

    private int compareNodes(DefaultMutableTreeNode existingNode, DefaultMutableTreeNode newNode)
    {
        Named2 existingUserObject = (Named2) existingNode.getUserObject();
        Named2 newUserObject = (Named2) newNode.getUserObject();
        // Volumes fall into three groups: sorted-first, sorted-second, then the rest. A new volume
        // goes after existing members of its own group and before any later group; for example, a
        // new sorted-first volume is placed ahead of an existing sorted-second one. Volumes
        // outside both groups, and all folders, compare by name.
        if (existingUserObject instanceof ViewVolume && newUserObject instanceof ViewVolume)
        {
            FileSystemProvider newVolume = ((ViewVolume) newUserObject).getProvider();
            FileSystemProvider existingVolume = ((ViewVolume) existingUserObject).getProvider();

            /* volumes of the first and second sort group go before all others */
            if (existingVolume.isSortedFirst())
                return -1;
            if (existingVolume.isSortedSecond())
                return newVolume.isSortedFirst() ? 1 : -1;
            if (newVolume.isSortedFirst())
                return 1;
            if (newVolume.isSortedSecond())
                return existingVolume.isSortedFirst() ? -1 : 1;
        }
        String existingName = existingUserObject.getName();
        String newName = newUserObject.getName();
        // Missing names sort before any name, and two missing names compare equal.
        if (existingName == null && newName == null)
            return 0;
        if (existingName == null)
            return -1;
        if (newName == null)
            return 1;

        return collator.compare(existingName, newName);
    }

    public JTree getTree()
    {
        return tree;
    }

    public NavigatorSection getRootType()
    {
        return rootType;
    }

    @Override
    public Object getRoot()
    {
        // Routing through getRootNode adds the event-dispatch-thread assertion to every root
        // lookup by the JTree.
        return getRootNode();
    }
}
