/*
 * Swing tree model for one navigator category, whose root node carries the PlaceRoot. populate may
 * run once after construction and fills the root with the visible volume providers of that
 * category, or with a single jobs node for the activity category. Folder children are listed from
 * the provider lazily, through ensureChildrenLoaded or searches with needChildren set. Every
 * insertion goes through insertionIndex, so siblings stay ordered by compareNodes. Event-bus
 * subscriptions made in the constructor add provider nodes and pass other events to listener
 * objects, while indexing requests run as background FolderIndexWorker tasks.
 */
package de.lanteno.mediatool.navigator;




import de.lanteno.mediatool.filter.FolderIndexWorker;
import de.lanteno.mediatool.filter.FolderIndexWorker;
import de.lanteno.mediatool.filter.FolderIndexWorker;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import de.lanteno.app.events.EventBus;
import de.lanteno.app.inject.ActionRegistry;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.LocaleComparator;
import de.lanteno.base.Nameable;
import de.lanteno.media.components.mm.FolderImportedEvent;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.ImportPriority;
import de.lanteno.media.components.mm.IndexingSupport;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.mm.ItemsChangedEvent;
import de.lanteno.media.components.mm.ProviderAddedEvent;
import de.lanteno.media.components.mm.ProviderRemovedEvent;
import de.lanteno.media.components.mm.RequestEvent;
import de.lanteno.media.components.mm.VolumeKind;
import de.lanteno.media.components.mm.VolumeLocation;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.plaf.dark.HighlightTreeModel;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatorTreeModel extends DefaultTreeModel implements HighlightTreeModel {

  /**
   * Package-visible and static so FolderIndexWorker can log through it.
   */
  static Logger log = LoggerFactory.getLogger(NavigatorTreeModel.class);
  
  private final PlaceRoot category;
  private final VolumeService providers;
  private final EventBus eventBus;
  /**
   * Name ordering uses the default locale as it stood when the model was built.
   */
  private final LocaleComparator collator = 
      new LocaleComparator(Locale.getDefault());
  private final JTree tree;
  final NavigatorSelector selector;
  private final ActionRegistry injector;
  private BrowseViewPartState highlighter;
  private final DataStore settings;
  /**
   * Set when populate finishes and only written to trace output.
   */
  private Date populatedAt;
  /**
   * Guarded by this model's monitor so populate runs its body at most once.
   */
  private boolean populated;
  
  public NavigatorTreeModel(PlaceRoot category,
                            JTree tree,
                            NavigatorSelector selector,
                            VolumeService providers,
                            EventBus eventBus,
                            DataStore settings, 
                            ActionRegistry injector) {

    super(new DefaultMutableTreeNode(category));
    LookAndFeelGuard.check();
    this.category = category;
    this.tree = tree;
    this.selector = selector;
    this.providers = providers;
    this.eventBus = eventBus;
    this.injector = injector;
    this.settings = settings;

    registerListeners();
  }
  
  void populate() {
    synchronized (this) {
      // A second call throws IllegalStateException; the synchronized block keeps two threads from
      // both passing the check.
      Preconditions.checkState(populated == false, "Populate has already been called");
      populated = true;
    }
    if (category == PlaceRoot.WORKSPACE) {
      loadProviderNodes(VolumeKind.WORKSPACE);
    } else if (category == PlaceRoot.REMOVABLE_DEVICES) {
      loadProviderNodes(VolumeKind.REMOVABLE_DEVICES);
    } else if (category == PlaceRoot.ACTIVITY) {
      // The jobs node disallows children, so isLeaf reports it as a leaf without looking at its
      // user object.
      insertNodeInto(new DefaultMutableTreeNode(ActivityKind.JOBS, false), getRootNode(), 0);
    }
    populatedAt = new Date();
  }
  
  /**
   * Called by the renderer to determine if a given row should be highlighted.
   * <p>
   * Only rows below the selected path are candidates for highlighting.
   */
  @Override
  public boolean isHighlighted(TreePath rowPath) {
    TreePath selectedPath = tree.getSelectionPath();
    if (selectedPath == null || ! selectedPath.isDescendant(rowPath)) {
      return false;
    }
    // On the first highlightable selection the browse state is fetched from the registry; the null
    // check also limits the export-event subscription to that first time once an instance is
    // returned.
    if (selector.isHighlightable(selectedPath)) {
      if (highlighter == null) {
        highlighter = injector.getInstance(BrowseViewPartState.class);
        // repaint the tree whenever an export event is published
        eventBus.subscribe(event -> tree.repaint(), de.lanteno.mediatool.export2.ExportEvent.class);
      }
      // The selection decides whether highlighting applies at all, and the row itself decides
      // whether it is highlighted.
      return selector.isHighlightable(rowPath);
    }
    return false;
  }
  
  public DefaultMutableTreeNode getRootNode() {
    LookAndFeelGuard.check();
    return (DefaultMutableTreeNode) super.getRoot();
  }
  
  @Override
  public boolean isLeaf(Object node) {
   log.trace("Checking isLeaf for {}", node);
   LookAndFeelGuard.check();
   // The checks run in order: a node with children is never a leaf, a node that disallows children
   // always is, and only then does the user object decide.
   if (node instanceof DefaultMutableTreeNode) {
     DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;
     if (! dmtn.isLeaf()) {
       log.trace("is no leaf because node has children");
       return false;
     }
     if (! dmtn.getAllowsChildren()) {
       log.trace("is leaf because node does not allow children");
       return true;
     }
     boolean leaf = false;
     Object object = dmtn.getUserObject();
     if (object instanceof ProviderNode) {
       ProviderNode p = (ProviderNode) object;
       return ! p.canHaveChildren() || dmtn.isLeaf();
     } else if (object instanceof FolderNode) {
       FolderNode folder = (FolderNode) object;
       boolean childDataUpToDate = isChildDataUpToDate(folder);
       // A folder counts as a leaf only once it has been indexed, loaded and found childless. A
       // loaded but never-indexed folder keeps its expand handle so it can still gain children.
       leaf = (childDataUpToDate && folder.isLoaded()) && dmtn.isLeaf(); 
       log.trace("folder is leaf = {} because loaded={}, childDataIsUpToDate={}, node.isLeaf={}",
           leaf, folder.isLoaded(), childDataUpToDate, dmtn.isLeaf());
     }
     // Any other user object falls through as a non-leaf.
     return leaf;
   } else {
     return super.isLeaf(node);
   }
  }
  
  /**
   * Checks whether the child data of the folder has been indexed.
   */ 
  private boolean isChildDataUpToDate(FolderNode folderNode) {
    de.lanteno.media.components.mm.FolderData fd = folderNode.getFolderData();
    Date folderDataLastIndexed = fd.getFolderDataLastIndexed();
    Date childrenLastIndexed = fd.getChildrenLastIndexed();
    log.trace("Childdata up to date check for {}, folderDataLastIndexed = {}, childrenLastIndexed = {}, " 
        + "modelInitialized = {}",
        folderNode, childrenLastIndexed, folderDataLastIndexed, populatedAt);
    // Only the folder's own index time decides; the children timestamp and populatedAt are merely
    // logged.
    return folderDataLastIndexed != null;
  }
    
  DefaultMutableTreeNode findNode(Object path, boolean needChildren) {
    LookAndFeelGuard.check();
    // Each supported key is mapped to a VolumeLocation, with a FolderKey mapped to its provider's
    // root; a null or unsupported object ends in the IllegalArgumentException.
    if (path instanceof FolderKey) {
      FolderKey provider = (FolderKey) path;
      VolumeLocation location = new VolumeLocation(provider, de.lanteno.path.FolderPath.ROOT);
      return findVolumePathNode(location, needChildren);
    } else if (path instanceof ProviderNode) {
      ProviderNode p = (ProviderNode) path;
      return findVolumePathNode(p.getLocation(), needChildren);
    } else if (path instanceof FolderNode) {
      FolderNode s = (FolderNode) path;
      return findVolumePathNode(s.getLocation(), needChildren);
    } else if (path instanceof VolumeLocation) {
      VolumeLocation vp = (VolumeLocation) path;
      return findVolumePathNode(vp, needChildren);
    } else if (path instanceof ActivityKind) {
      return findActivityNode((ActivityKind) path);
    } else {
      throw new IllegalArgumentException("Cannot find a node for an object of this type: " + path);
    }
  }
  
  void ensureChildrenLoaded(DefaultMutableTreeNode parentNode,
                            boolean reindex,
                            boolean reindexChildren, 
                            ImportPriority indexMode) {
    
    log.debug("ensure children are loaded {}, reindex {}, reindex children {}", parentNode.getUserObject(), reindex, reindexChildren);
    Object userObject = parentNode.getUserObject();
    // Nodes without a VolumePathNode, such as the activity node, are left untouched.
    if (userObject instanceof VolumePathNode) {
      VolumePathNode pathNode = (VolumePathNode) userObject;
      // loadChildren sets the loaded flag, so the folder listing is read once per node.
      if (! pathNode.isLoaded()) {
        loadChildren(parentNode);
      }
      VolumeLocation location = pathNode.getLocation();
      // trigger indexing of the parent node (and optionally the children) after
      // loading, if requested
      if (reindex) {
        // Reindexing is asynchronous and returns at once, with up to 1000 items for the parent and
        // 50 for each child.
        indexVolumePath(location, indexMode, 1000);
      }
      if (reindexChildren) {
        // The children are copied into an array before indexing starts; each child's user object
        // must be a VolumePathNode or the cast in TreeNodeToUserObject fails.
        Iterator<VolumePathNode> children = Iterators.transform(Iterators.forEnumeration(parentNode.children()), 
            new TreeNodeToUserObject(this));
        VolumePathNode[] childPths = Iterators.toArray(children, VolumePathNode.class);
        for (VolumePathNode child : childPths) {
          indexVolumePath(new VolumeLocation(location.getProvider(), child.getPath()), indexMode, 50);
        }
      }
    }
  }
  
  /**
   * Only the activity category has activity nodes; elsewhere the result is null.
   */
  private DefaultMutableTreeNode findActivityNode(ActivityKind kind) {
    if (category == PlaceRoot.ACTIVITY) {
      DefaultMutableTreeNode rootNode = getRootNode();
      for (int i = 0; i < rootNode.getChildCount(); i++) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
        if (child.getUserObject() instanceof ActivityKind && child.getUserObject() == kind) {
          return child;
        }
      }
    }
    return null;
  }
  
  private void loadChildren(DefaultMutableTreeNode parentNode) {
    // The node must carry a VolumePathNode, otherwise path is null and path.getProvider() throws
    // NullPointerException.
    VolumeLocation path = volumePathOf(parentNode);
    log.trace("loading children for {}, path={}", parentNode, path);
    FolderKey volume = path.getProvider();
    List<de.lanteno.media.components.mm.FolderData> children = volume.listFolders(path.getPath());
    for (de.lanteno.media.components.mm.FolderData child : children) {
      log.trace("making folder node for {}:{}", volume.getId(), child);
      FolderNode childNode = new FolderNode(volume, child);
      DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(childNode);
      int insertionIndex = insertionIndex(parentNode, dmtn);
      try {
        // -1 means an equal user object was found among the scanned children, so a repeated
        // listing adds no duplicate there.
        if (insertionIndex != -1) {
          insertNodeInto(dmtn, parentNode, insertionIndex);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        log.error("Exception inserting node for child path " + child + " at position " + insertionIndex + 
            ", loading folder node for " + path + ", parentNode.childCount = " + parentNode.getChildCount());
        // The node state is logged for diagnosis and the exception is rethrown unchanged.
        throw e;
      }
    }
    Object userObject = parentNode.getUserObject();
    if (userObject instanceof VolumePathNode) {
      VolumePathNode pathNode = (VolumePathNode) userObject;
      // The loaded flag and the selector notification come only after all children are inserted.
      pathNode.setLoaded(true);
      selector.childrenLoaded(pathNode);
    }
  }

  private VolumeLocation volumePathOf(DefaultMutableTreeNode node) {
    Object userObject = node.getUserObject();
    if (userObject instanceof VolumePathNode) {
      return ((VolumePathNode) userObject).getLocation();
    } else {
      return null;
    }
  }
  
  private void loadProviderNodes(VolumeKind category) {
    log.trace("Loading provider nodes for {}", category);
    List<FolderKey> providerList = providers.getProviders(category);
    providerList.forEach(p -> addProviderNode(p));
    log.trace("Loaded provider nodes for {}: {}", category, providerList);
  }
  
  MutableTreeNode addProviderNode(FolderKey provider) {
    if (isProviderVisible(provider)) {
      DefaultMutableTreeNode mtn = new DefaultMutableTreeNode(new ProviderNode(provider, provider.hasSubfolders()));
      DefaultMutableTreeNode rootNode = getRootNode();
      int insertionIndex = insertionIndex(rootNode, mtn);
      // null is returned both for hidden providers and for providers already present.
      if (insertionIndex == -1) {
        return null;
      }
      insertNodeInto(mtn, rootNode, insertionIndex);
      // Top-level folders are listed right away; no indexing is requested, so the null priority is
      // never used.
      ensureChildrenLoaded(mtn, false, false, null);
      return mtn;
    } else {
      return null;
    }
  }
  
  final void addFolderNode(FolderNode folderNode) {
    // needChildren is true, so missing ancestors on the way to the parent are loaded lazily.
    DefaultMutableTreeNode parent = findNode(folderNode.getLocation().getParent(), true);
    if (parent != null) {
      DefaultMutableTreeNode existingFolderNode = findChildWithVolumePath(parent, folderNode.getLocation());
      // A folder already present at this location keeps its node; only its user object is replaced
      // and listeners are told of the change.
      if (existingFolderNode != null) {
        existingFolderNode.setUserObject(folderNode);
        nodeChanged(existingFolderNode);
      } else {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(folderNode);
        int index = insertionIndex(parent, node);
        if (index != -1) {
          insertNodeInto(node, parent, index);
        } else {
          log.debug("Ignoring add request for already existing folder node for {}", folderNode.getLocation());
        }
      }
    } else {
      log.debug("Ignoring add request for folder node for {}. parent not in model", folderNode.getLocation());
    }
  }
  
  private DefaultMutableTreeNode findChildWithVolumePath(DefaultMutableTreeNode node, VolumeLocation volumePath) {
    // the parent is expected to contain VolumePathNodes as children only
    for (Enumeration children = node.children(); children.hasMoreElements(); ) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
      Object uo = child.getUserObject();
      if (uo instanceof VolumePathNode) {
        if (((VolumePathNode) uo).getLocation().equals(volumePath)) {
          return child;
        }
      } else {
        // Any child without a VolumePathNode aborts the search with IllegalStateException.
        throw new IllegalStateException("findChildWithVolumePath called on node that contains non volume-path children" + uo);
      }
    }
    // not found
    return null;
  }
  
  private void removeVolumePathNode(VolumeLocation path) {
    // With no lazy loading, a folder that was never loaded into the tree is simply not found and
    // nothing is removed.
    DefaultMutableTreeNode vmtn = findVolumePathNode(path, /*needChildren=*/false);
    if (vmtn != null) {
      removeNodeFromParent(vmtn);
    }
  }

  private DefaultMutableTreeNode findVolumePathNode(VolumeLocation volumePath, boolean needChildren) {
    DefaultMutableTreeNode root = getRootNode();
    // The search runs in two steps: first the provider node, found by its root location, then the
    // requested folder below it.
    VolumeLocation providerPath = new VolumeLocation(volumePath.getProvider(), de.lanteno.path.FolderPath.ROOT);
    DefaultMutableTreeNode pmtn = searchVolumePathNode(root, providerPath, needChildren); 
    if (pmtn == null) {
      log.debug("Folder node requested for unknown provider, path was {}", volumePath);
      return null;
    } else if (de.lanteno.path.FolderPath.ROOT.equals(volumePath.getPath())) {
      // A root path names the provider node itself.
      return pmtn;
    } else {
      return searchVolumePathNode(pmtn, volumePath, needChildren);
    }
  }
  
  /**
   * Searches for the FolderNode that matches the given volume path, starting at
   * NODE. If found, the folder node will be returned. If required, child nodes
   * of folder nodes on the path to the requested folder node will be created.
   * 
   * @param node search start
   * @return the matching folder node or null if not found
   */
  private DefaultMutableTreeNode searchVolumePathNode(DefaultMutableTreeNode node, VolumeLocation volumePath, boolean needChildren) {
    log.trace("getVolumePathNode called for {}, searching from {}", volumePath, node.getUserObject());
    Preconditions.checkNotNull(node, "null node for %s", volumePath);
    Preconditions.checkNotNull(volumePath, "null volume path for %s", node);
    Object userObject = node.getUserObject();
    // The category root carries a PlaceRoot rather than a VolumePathNode, so the search descends
    // into all its children.
    if (userObject instanceof VolumePathNode) {
      VolumePathNode pathNode = (VolumePathNode) userObject;
      // Branches on another provider, or on a path that is not an ancestor, are pruned. When
      // searching for /a/b, the node for /c returns null, while /a is loaded if needed and
      // searched.
      if (! pathNode.getProvider().equals(volumePath.getProvider())) {
        return null;
      } else if (pathNode.getPath().equals(volumePath.getPath())) {
        return node;
      } else if (! pathNode.getPath().isAncestorOf(volumePath.getPath())) {
        return null;
      }
      if (! pathNode.isLoaded() && needChildren) {
        log.trace("loading folder node {} lazily during getVolumePathNode", node);
        loadChildren(node);
      }
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
      DefaultMutableTreeNode result = searchVolumePathNode(child, volumePath, needChildren); 
      if (result != null) {
        return result;
      }
    }
    log.trace("getVolumePathNode found nothing");
    return null;
  }

  private void registerListeners() {
    
    // A new provider visible in this category is added through a callback handed to
    // IndexingSupport.runAfterIndexing. The call also passes the provider root, normal priority, a
    // 1000-item limit, and both file and descriptive metadata.
    eventBus.subscribe((ProviderAddedEvent fpe) -> {
      FolderKey provider = fpe.getProvider();
      if (isProviderVisible(provider)) {
        IndexingSupport.runAfterIndexing(eventBus, () -> {
          // The tree change is posted to the Swing event thread, where Swing models must be
          // modified.
          SwingUtilities.invokeLater(() -> {
            log.debug("Adding provider node for {} due to event {}", provider, fpe);
            addProviderNode(provider);
            // select the added provider
            if (provider.getKind() == VolumeKind.WORKSPACE) {
              // Workspaces are always selected. Removable devices are selected only when the
              // navigator.selectOnDeviceConnect setting is true; otherwise their category is
              // revealed instead.
              selector.select((Object) provider);
            } else if (provider.getKind() == VolumeKind.REMOVABLE_DEVICES) {
              if (settings.getBoolean("navigator.selectOnDeviceConnect")) {
                selector.select((Object) provider);
              } else {
                selector.revealCategory(PlaceRoot.REMOVABLE_DEVICES, true);
              }
            }
          });
        }, provider, de.lanteno.path.FolderPath.ROOT, ImportPriority.NORMAL, false, false, 1000, this,
            new MetadataType[] {MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA});
      }
    }, ProviderAddedEvent.class);
    
    // The remaining events are handled by listener objects that receive this model.
    eventBus.subscribe(new ProviderRemovedListener(this), 
        ProviderRemovedEvent.class);

    eventBus.subscribe(new FolderImportedListener(this), 
        FolderImportedEvent.class);

    eventBus.subscribe(new RequestEventListener(this),
        RequestEvent.class);

    eventBus.subscribe(new ItemsChangedListener(this),
        ItemsChangedEvent.class);
 }
  
  private void indexVolumePath(VolumeLocation volumePath, ImportPriority indexMode, int maxItems) {
    // execute returns at once and the indexing runs on a SwingWorker thread.
    new FolderIndexWorker(this, volumePath, indexMode, maxItems).execute();
  }
  
  private boolean isProviderVisible(FolderKey provider) {
    // A provider is shown only in the category matching its kind; any other kind is never shown.
    switch (provider.getKind()) {
      case WORKSPACE: {
        return category == PlaceRoot.WORKSPACE;
      }
      case REMOVABLE_DEVICES: {
        return  category == PlaceRoot.REMOVABLE_DEVICES;
      }
      default: {
        return false; 
      }
    }
  }

  /**
   * Creates a string representation of a folder node that contains
   * the path to the folder node starting with the category.
   */
  String folderPath(FolderNode ufn) {
    // needChildren is true, so ancestors of the folder are loaded if they have not been.
    TreePath tp = new TreePath(getPathToRoot(findVolumePathNode(ufn.getLocation(), true)));
    return pathToString(tp);
  }

  String pathToString(TreePath tp) {
      StringBuilder sb = new StringBuilder();
      DefaultMutableTreeNode rootNode = getRootNode();
      for (Object pathComponent : tp.getPath()) {
        // The root is written as the category name. For a workspace provider named Photos holding
        // a folder Trips, the result is /WORKSPACE/Photos/Trips.
        if (pathComponent == rootNode) {
          sb.append("/").append(category.name());
        } else {
          // Path components may be tree nodes or bare user objects.
          Object object = pathComponent instanceof DefaultMutableTreeNode
              ? ((DefaultMutableTreeNode) pathComponent).getUserObject()
              : pathComponent;
          String pathC = componentName(object);
          sb.append("/").append(pathC);
        }
      }
      return sb.toString();
  }
  
  private static String componentName(Object userObject) {
    if (userObject instanceof ProviderNode) {
      ProviderNode pn = (ProviderNode) userObject;
      return pn.getProvider().getDisplayName();
    } else if (userObject instanceof FolderNode) {
      FolderNode fn = (FolderNode) userObject;
      return fn.getName();
    } else if (userObject instanceof ActivityKind) {
      ActivityKind ak = (ActivityKind) userObject;
      return ak.name();
    } else {
      // Only provider, folder and activity objects have a name here.
      throw new IllegalArgumentException("unknown pathComponent " + userObject.getClass().getName());
    }
  }
    
  /**
   * Returns the index at which the child is to be inserted into parent or -1,
   * if the parent already contains the child.
   * The index is determined by comparing the names that the userObjects
   * of the nodes return.
   */
  private int insertionIndex(DefaultMutableTreeNode parent, DefaultMutableTreeNode newChild) {
    
      // Without a larger sibling, the new node is appended.
      int insertionIndex = parent.getChildCount();
      for (int i = 0; i < parent.getChildCount(); i++) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
        if (child.getUserObject().equals(newChild.getUserObject())) {
          return -1;
        }
        int p = compareNodes(child, newChild);
        log.trace("Comparing nodes {}, {} returned {}", child.getUserObject(), newChild.getUserObject(), p);
        // The first sibling that sorts after the new node gives the slot. With siblings A and C, B
        // compared with A is negative and with C positive, giving index 1.
        if (p > 0) {
          insertionIndex = i;
          break;
        }
      }
      return insertionIndex;
    }

  /**
   * Compares SRC with DEST. Provider nodes are ordered by the kind of their
   * provider first, all other nodes by the name of their userObject.
   * @return a negative integer, zero, or a positive integer as the first
   *         argument is less than, equal to, or greater than the second 
   */
  private int compareNodes(DefaultMutableTreeNode src, DefaultMutableTreeNode dest) {
      
    // Every user object compared must implement Nameable, or the cast throws. System providers come
    // first and sort by name among themselves.
    Nameable nsrc = (Nameable) src.getUserObject();
    Nameable ndest = (Nameable) dest.getUserObject();
    // Only two provider nodes use kind ordering; every other pair compares by name.
    if (nsrc instanceof ProviderNode && ndest instanceof ProviderNode) {
      ProviderNode sar = (ProviderNode) nsrc;
      ProviderNode dar = (ProviderNode) ndest;
      FolderKey destProvider = dar.getProvider();
      FolderKey srcProvider = sar.getProvider();
      // system first
      if (srcProvider.isSystem()) {
        if (destProvider.isSystem()) {
          return collator.compare(sar.getName(), dar.getName());
        } else {
          return -1;
        }
      } else if (srcProvider.isDrive()) {
        // A drive sorts after system providers and before anything else.
        return destProvider.isSystem() 
            ? 1 
            : -1;
      } else { // remaining the sort order is drives first, then workspaces
        // A non-system, non-drive provider sorts after system providers and drives; two such
        // providers fall through to name order.
        if (destProvider.isSystem()) {
          return 1;
        } else if (destProvider.isDrive()) {
          return srcProvider.isSystem() ? -1 : 1;
        }
      }
    }
    return collator.compare(nsrc.getName(), ndest.getName());
  }

  public JTree getTree() {
    return tree;
  }

  public PlaceRoot getCategory() {
    return category;
  }

  @Override
  public Object getRoot() {
    return getRootNode();
  }
  
}
