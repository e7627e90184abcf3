/*
 * Builds and maintains the navigator tree for one panel type. The constructor must run on the
 * event thread; it subscribes to provider, index and resource events and starts background
 * indexing of the root of each volume returned by getVolumes. populate may be called only once:
 * for the workspace and removable-device types it inserts one node per relevant provider and loads
 * that provider's first level. Nodes are found by walking provider paths down from the root,
 * optionally loading unloaded folders along the way, and findInsertIndex keeps siblings sorted and
 * skips duplicates. isLeaf keeps unindexed or unloaded folders expandable.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.content.FsPath;

import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.RequestSubmitter;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.VolumeProviderEvent;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ProviderUnregisteredEvent;
import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.events.BrowseViewFilterEvent;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.plaf.dark.HighlightTreeModel;

import java.util.Date;
import java.util.Enumeration;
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

/**
 * Tree model for one navigator section. The root holds the PanelType, its children hold a
 * ViewVolume per provider of that section, and ViewFolder nodes are added below them lazily as
 * folders load.
 */
public class NavigatorTreeModel extends DefaultTreeModel implements HighlightTreeModel {

	/**
	 * Package-visible static logger, also used by FolderIndexWorker.
	 */
	static Logger log = LoggerFactory.getLogger(NavigatorTreeModel.class);

	/**
	 * Compares volume names and node labels in compareNodes, using the default locale.
	 */
	private final NaturalOrderComparator collator = new NaturalOrderComparator(Locale.getDefault());
	private final IndexControl providers;
	private final EventBus eventBus;
	private final DataStore preferences;
	private final PanelType category;
	private final JTree tree;
	private final SwingApplication services;
	/**
	 * Fetched lazily in isHighlighted; once it is non-null the repaint subscription has been made,
	 * so it is made only once.
	 */
	private BrowserView highlighter;
	private boolean populated;
	/**
	 * Set at the end of populate; it appears only in the trace output of isChildDataUpToDate.
	 */
	private Date initializedAt;

	final NavigatorPanel2 controller;

	public NavigatorTreeModel(PanelType category, JTree tree, NavigatorPanel2 view,
			IndexControl providers, EventBus eventBus, DataStore preferences,
			SwingApplication services) {

		// The root node's user object is the panel type, which toPathString replaces by its name.
		super(new DefaultMutableTreeNode(category));

		ThreadChecks.assertEventDispatchThread();

		this.category = category;
		this.tree = tree;
		this.controller = view;
		this.providers = providers;
		this.eventBus = eventBus;
		this.services = services;
		this.preferences = preferences;

		registerListeners();

		// Indexing starts before populate, with a 500 ms delay for each volume root.
		providers.getVolumes().forEach(prov ->
			indexInBackground(new ProviderPath(prov, FsPath.ROOT), IndexingMode.NORMAL, 500));
	}

	void populate() {
		synchronized (this) {
			// The flag is checked and set under the lock, so a second call throws
			// IllegalStateException even when it comes from another thread.
			Preconditions.checkState(!populated, "Populate has already been called");
			populated = true;
		}
		if (category == PanelType.WORKSPACE) {
			loadProviderNodes(VolumeKind.WORKSPACE);
		} else if (category == PanelType.REMOVABLE_DEVICES) {
			loadProviderNodes(VolumeKind.REMOVABLE_DEVICES);
		}
		// Other panel types get no provider nodes from populate.
		initializedAt = new Date();
	}

	@Override
	public boolean isHighlighted(TreePath treePath) {
		TreePath selected = tree.getSelectionPath();
		// treePath counts only if it is the selection or lies below it, and the selection is
		// expanded. Example: with /WORKSPACE/disk1 selected and expanded, /WORKSPACE/disk1/Photos
		// is highlighted only while Photos is expanded too.
		if (selected != null && selected.isDescendant(treePath) && controller.isExpanded(selected)) {
			if (highlighter == null) {
				highlighter = services.getInstance(BrowserView.class);
				// Each BrowseViewFilterEvent repaints the whole tree, so highlights follow filter
				// changes.
				eventBus.subscribe(e -> tree.repaint(), BrowseViewFilterEvent.class);
			}
			return controller.isExpanded(treePath);
		}
		return false;
	}

	public DefaultMutableTreeNode getRootNode() {
		ThreadChecks.assertEventDispatchThread();
		return (DefaultMutableTreeNode) super.getRoot();
	}

	@Override
	public boolean isLeaf(Object node) {
		log.trace("Checking isLeaf for {}", node);
		ThreadChecks.assertEventDispatchThread();
		// Nodes of other types fall back to DefaultTreeModel behaviour.
		if (!(node instanceof DefaultMutableTreeNode)) {
			return super.isLeaf(node);
		}
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
		if (!treeNode.isLeaf()) {//node has children -> not a leaf node
			log.trace("is no leaf because node has children");
			return false;
		} else if (!treeNode.getAllowsChildren()) {
			log.trace("is leaf because node does not allow children");
			return true;
		}
		// Other user objects, such as the root's panel type, count as non-leaf here.
		boolean isLeaf = false;
		Object data = treeNode.getUserObject();
		if (data instanceof ViewVolume) {
			ViewVolume vol = (ViewVolume) data;
			// treeNode.isLeaf() is already true at this point, so a volume is a leaf exactly when
			// it is unavailable.
			isLeaf = !vol.isAvailable() || treeNode.isLeaf();
		} else if (data instanceof ViewFolder) {
			ViewFolder folder = (ViewFolder) data;
			boolean childDataIsUpToDate = isChildDataUpToDate(folder);
			// A folder without child nodes stays expandable until it is loaded and its children
			// have been indexed at least once.
			isLeaf = childDataIsUpToDate && folder.isLoaded() && treeNode.isLeaf();
			log.trace("folder is leaf = {} because loaded={}, childDataIsUpToDate={}, node.isLeaf={}", isLeaf, folder.isLoaded(), childDataIsUpToDate, treeNode.isLeaf());
		}
		return isLeaf;
	}

	private boolean isChildDataUpToDate(ViewFolder vol) {
		FolderIndexEntry state = vol.getEntry();
		Date lastChildIndexCheck = state.getFolderDataForChildrenLastIndexed();
		Date lastFolderIndexCheck = state.getFolderDataLastIndexed();
		log.trace("Childdata up to date check for {}, folderDataLastIndexed = {}, childrenLastIndexed = {}, modelInitialized = {}",
				vol, lastFolderIndexCheck, lastChildIndexCheck, initializedAt);
		// Only the presence of a children-indexed date decides; the other dates are only logged.
		return lastChildIndexCheck != null;
	}

	DefaultMutableTreeNode findNode(Object object, boolean loadLazyFolders) {

		ThreadChecks.assertEventDispatchThread();

		// Accepts providers, volumes, folders and provider paths; a provider maps to its root
		// path, and any other type throws IllegalArgumentException.
		if (object instanceof VolumeProvider) {
			return findFolderNode(new ProviderPath((VolumeProvider) object, FsPath.ROOT), loadLazyFolders);
		} else if (object instanceof ViewVolume) {
			return findFolderNode(((ViewVolume) object).getKey(), loadLazyFolders);
		} else if (object instanceof ViewFolder) {
			return findFolderNode(((ViewFolder) object).getKey(), loadLazyFolders);
		} else if (object instanceof ProviderPath) {
			return findFolderNode((ProviderPath) object, loadLazyFolders);
		}
		throw new IllegalArgumentException("Cannot find a node for an object of this type: " + object);
	}

	void ensureChildrenLoaded(DefaultMutableTreeNode treeNode, boolean reindexFolder,
			boolean indexSubFolders, IndexingMode priority) {
		log.debug("ensure children are loaded {}, reindex {}, reindex children {}", treeNode.getUserObject(), reindexFolder, indexSubFolders);
		Object userObject = treeNode.getUserObject();
		// Nodes without a ViewNode, such as the root, are ignored.
		if (!(userObject instanceof ViewNode)) {
			return;
		}
		ViewNode node = (ViewNode) userObject;
		//ensure children are loaded
		if (!node.isLoaded()) {
			// Children load once; loadChildren sets the loaded flag when the provider is
			// available.
			loadChildren(treeNode);
		}
		ProviderPath key = node.getKey();
		//index folder
		if (reindexFolder) {
			// The folder is reindexed after 1000 ms, while its direct subfolders are queued after
			// 50 ms each.
			indexInBackground(key, priority, 1000);
		}
		//index direct children
		if (indexSubFolders) {
			// Each child's user object is cast to ViewNode, so every child must hold one.
			ViewNode[] relevantSubFolders = Iterators.toArray(
					Iterators.transform(
							Iterators.forEnumeration(treeNode.children()),
							new VolumeNodeExtractor(this)),
					ViewNode.class);
			for (ViewNode vn : relevantSubFolders) {
				indexInBackground(new ProviderPath(key.getProvider(), vn.getPath()), priority, 50);
			}
		}
	}

	private void loadChildren(DefaultMutableTreeNode parentNode) {

		ProviderPath path = getVolumePath(parentNode);
		log.trace("loading children for {}, path={}", parentNode, path);

		VolumeProvider provider = path.getProvider();
		FsPath filePath = path.getPath();

		// For an unavailable provider nothing is added and the node stays marked as not loaded, so
		// a later call tries again.
		if (!provider.isAvailable()) {
			return;
		}

		for (FolderIndexEntry childPath : provider.getIndexEntries(filePath)) {

			log.trace("making folder node for {}:{}", provider.getId(), childPath);

			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new ViewFolder(provider, childPath));

			// -1 means an equal user object is already a child, so reloading adds no duplicates.
			int childIndex = findInsertIndex(parentNode, newNode);
			try {
				if (childIndex != -1) {
					insertNodeInto(newNode, parentNode, childIndex);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				log.error("Exception inserting node for child path " + childPath + " at position " + childIndex
						+ ", loading folder node for " + path
						+ ", parentNode.childCount = " + parentNode.getChildCount());
				throw e;
			}
		}
		// Marks the node loaded and tells the controller before returning.
		if (parentNode.getUserObject() instanceof ViewNode) {
			((ViewNode) parentNode.getUserObject()).setLoaded(true);
			controller.activateLazyFolder((ViewNode) parentNode.getUserObject());
		}
	}

	private ProviderPath getVolumePath(DefaultMutableTreeNode treeNode) {
		Object o = treeNode.getUserObject();
		if (o instanceof ViewNode) {
			return ((ViewNode) o).getKey();
		} else {
			return null;
		}
	}

	/**
	 * Adds nodes for all providers of the given type.
	 */
	private void loadProviderNodes(VolumeKind type) {
		log.trace("Loading provider nodes for {}", type);
		// Providers are read from the IndexControl field; the local name keeps it apart from the
		// loop variable.
		List<VolumeProvider> providers1 = this.providers.findVolumes(type);
		providers1.forEach(this::addProviderNode);
		log.trace("Loaded provider nodes for {}: {}", type, providers1);
	}

	MutableTreeNode addProviderNode(VolumeProvider provider) {

		// Returns null for providers of other groups and, below, for a duplicate volume node.
		if (!isProviderRelevant(provider)) {
			return null;
		}

		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
				new ViewVolume(provider, provider.getRootEntry()));
		DefaultMutableTreeNode rootNode = getRootNode();

		int index = findInsertIndex(rootNode, newNode);
		if (index == -1) {
			return null;
		}

		insertNodeInto(newNode, rootNode, index);
		// Loads the volume's first level at once; both indexing flags are false, so the null mode
		// is not passed on to indexing.
		ensureChildrenLoaded(newNode, false, false, null);
		return newNode;
	}

	final void addFolderNode(ViewFolder folder) {

		ProviderPath parentKey = folder.getKey().parent();
		// The parent is looked up with lazy loading, so unloaded ancestors are loaded on the way.
		DefaultMutableTreeNode parentNode = findFolderNode(parentKey, true);

		if (parentNode != null) {

			DefaultMutableTreeNode existing = findChildWithVolumePath(parentNode, folder.getKey());

			if (existing != null) {

				// An existing node keeps its position and only gets the new folder object;
				// nodeChanged notifies listeners.
				existing.setUserObject(folder);
				nodeChanged(existing);

			} else {

				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(folder);

				int index = findInsertIndex(parentNode, newNode);
				// -1 here means a child with an equal user object exists even though no key
				// matched.
				if (index != -1) {
					insertNodeInto(newNode, parentNode, index);
				} else {
					log.debug("Ignoring add request for already existing folder node for {}", folder.getKey());
				}
			}
		} else {
			log.debug("Ignoring add request for folder node for {}. parent not in model", folder.getKey());
		}
	}

	private DefaultMutableTreeNode findChildWithVolumePath(DefaultMutableTreeNode parent, ProviderPath path) {
		Enumeration<?> children = parent.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode nextElement = (DefaultMutableTreeNode) children.nextElement();
			Object userObject = nextElement.getUserObject();
			if (!(userObject instanceof ViewNode)) {
				// Every child must hold a ViewNode; any other user object throws
				// IllegalStateException.
				throw new IllegalStateException("findChildWithVolumePath called on node that contains non volume-path children" + userObject);
			}
			if (((ViewNode) userObject).getKey().equals(path)) {
				return nextElement;
			}
		}
		return null;
	}

	void removeFolderNode(ProviderPath path) {
		// No lazy loading here: a folder below a node that was never loaded is not found and
		// nothing is removed.
		DefaultMutableTreeNode node = findFolderNode(path, false);
		if (node != null) {
			removeNodeFromParent(node);
		}
	}

	DefaultMutableTreeNode findFolderNode(ProviderPath path, boolean loadLazy) {
		// The search is done in two steps: first the provider's root node under the tree root,
		// then the folder below it.
		ProviderPath rootPath = new ProviderPath(path.getProvider(), FsPath.ROOT);
		DefaultMutableTreeNode provNode = getVolumePathNode(getRootNode(), rootPath, loadLazy);
		if (provNode == null) {
			log.debug("Folder node requested for unknown provider, path was {}", path);
			return null;
		}
		if (FsPath.ROOT.equals(path.getPath())) {
			return provNode;
		}
		return getVolumePathNode(provNode, path, loadLazy);
	}

	/**
	 * Performs a recursive search for the item corresponding to the path
	 * in all nodes under parent.
	 */
	private DefaultMutableTreeNode getVolumePathNode(DefaultMutableTreeNode parent, ProviderPath path, boolean loadLazy) {

		log.trace("getVolumePathNode called for {}, searching from {}", path, parent.getUserObject());

		Preconditions.checkNotNull(parent, "null node for %s", path);
		Preconditions.checkNotNull(path, "null volume path for %s", parent);

		// A node without a ViewNode, such as the root, is not pruned; all its children are
		// searched.
		if (parent.getUserObject() instanceof ViewNode) {

			ViewNode viewNode = (ViewNode) parent.getUserObject();

			// Prunes by provider, returns on an exact path match, and prunes non-ancestors.
			// Example: searching /a/b from node /a loads /a if needed and then descends, while
			// sibling /c returns null at once.
			if (!viewNode.getProvider().equals(path.getProvider())) {
				return null;
			}
			if (viewNode.getPath().equals(path.getPath())) {
				return parent;
			}
			if (!viewNode.getPath().isAncestorOf(path.getPath())) {
				return null;
			}
			if (!viewNode.isLoaded() && loadLazy) {
				log.trace("loading folder node {} lazily during getVolumePathNode", parent);
				loadChildren(parent);
			}
		}

		//parent is probably like /some/node/ and path /some/node/child/
		//try to find the child
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode c = getVolumePathNode((DefaultMutableTreeNode) parent.getChildAt(i), path, loadLazy);
			if (c != null) {
				return c;
			}
		}
		log.trace("getVolumePathNode found nothing");
		return null;
	}

	private void registerListeners() {
		// For a relevant provider a root folder update is submitted, and its callback adds the
		// volume node and chooses what to show.
		eventBus.subscribe(e -> {
			VolumeProvider provider = e.getProvider();
			if (isProviderRelevant(provider)) {
				// Whenever the submitted callback runs, its work is posted to the event thread,
				// where tree changes must happen.
				RequestSubmitter.submitFolderUpdate(eventBus, () -> SwingUtilities.invokeLater(() -> {
					log.debug("Adding provider node for {} due to event {}", provider, e);
					addProviderNode(provider);
					// workspace providers are always selected, removable devices only if configured
					if (provider.getGroup() == VolumeKind.WORKSPACE) {
						controller.navigateTo(provider);
					} else if (provider.getGroup() == VolumeKind.REMOVABLE_DEVICES) {
						// Removable devices are selected only when the preference
						// navigator.selectOnDeviceConnect is set; otherwise the removable-devices
						// section is only shown.
						if (preferences.getBoolean("navigator.selectOnDeviceConnect")) {
							controller.navigateTo(provider);
						} else {
							controller.showItem(PanelType.REMOVABLE_DEVICES, true);
						}
					}
				}), provider, FsPath.ROOT, IndexingMode.NORMAL, false, false, 1000, this, MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA);
			}
		}, VolumeProviderEvent.class);

		// These handlers receive the model and react to removal, reindex, index and resource
		// events.
		eventBus.subscribe(new ProviderRemovedHandler(this), ProviderUnregisteredEvent.class);
		eventBus.subscribe(new ProviderReindexHandler(this), VolumeProviderNotification.class);
		eventBus.subscribe(new FolderEventHandler(this), IndexEvent.class);
		eventBus.subscribe(new FolderEventListener(this), ResourceEvent.class);
	}

	/**
	 * Triggers indexing of the folder on a background worker.
	 */
	void indexInBackground(ProviderPath f, IndexingMode priority, int delay) {
		// Each call creates and starts a new worker; requests are not merged.
		new FolderIndexWorker(this, f, priority, delay).execute();
	}

	boolean isProviderRelevant(VolumeProvider provider) {
		// A provider belongs here only when its group matches this panel type; any other group is
		// never relevant.
		switch (provider.getGroup()) {
			case WORKSPACE:
				return category == PanelType.WORKSPACE;
			case REMOVABLE_DEVICES:
				return category == PanelType.REMOVABLE_DEVICES;
			default:
				return false;
		}

	}

	String getFolderPath(ViewFolder f) {
		// Loads folders lazily to reach the node before building its path string.
		return toPathString(new TreePath(getPathToRoot(findFolderNode(f.getKey(), true))));
	}

	/**
	 * Each segment is "/" plus a name: the category name for the root, the provider id for a
	 * volume (as PathResolver looks volumes up) and the display name for a folder. A volume with
	 * id "disk1" holding folder "Photos" in the workspace gives "/WORKSPACE/disk1/Photos".
	 */
	String toPathString(TreePath tp) {
		StringBuilder pathStringBuilder = new StringBuilder();
		DefaultMutableTreeNode root = getRootNode();
		for (Object o : tp.getPath()) {
			// The root is recognized by identity and written as the panel type's name.
			if (o == root) {
				pathStringBuilder.append("/").append(category.name());
			} else {
				// Path elements may be tree nodes or plain user objects.
				Object pathComp = o instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) o).getUserObject() : o;
				pathStringBuilder.append("/").append(componentName(pathComp));
			}
		}
		return pathStringBuilder.toString();
	}

	private static String componentName(Object userObj) {
		if (userObj instanceof ViewVolume) {
			return ((ViewVolume) userObj).getProvider().getId();
		} else if (userObj instanceof ViewFolder) {
			return ((ViewFolder) userObj).getName();
		}
		// Any other user object type throws IllegalArgumentException.
		throw new IllegalArgumentException("unknown pathComponent " + userObj.getClass().getName());
	}

	/**
	 * Returns the index of the first existing child that sorts after the new node, -1 for a
	 * duplicate, or the child count to append. Example: children [A, C] and new B give 1, since A
	 * sorts before B and C after.
	 */
	private int findInsertIndex(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode newNode) {

		int childCount = parentNode.getChildCount();

		for (int i = 0; i < childCount; i++) {

			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);

			if (childNode.getUserObject().equals(newNode.getUserObject())) {
				// identical node already exists
				return -1;
			}
			int compareResult = compareNodes(childNode, newNode);
			log.trace("Comparing nodes {}, {} returned {}", childNode.getUserObject(), newNode.getUserObject(), compareResult);
			if (compareResult > 0) {
				return i;
			}
		}
		return childCount;
	}

	/**
	 * Both user objects must implement Named2. findInsertIndex compares (existing, new), and two
	 * read-only volumes give -1 in either order, so a new read-only volume goes after all existing
	 * ones rather than by name.
	 */
	private int compareNodes(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2) {
		/*
		   Volumes are sorted as follows.
		   (1) Eligible for indexing,
		   (2) Read-Only,
		   (3) all others
		 */
		de.lanteno.base.Named2 o1 = (de.lanteno.base.Named2) n1.getUserObject();
		de.lanteno.base.Named2 o2 = (de.lanteno.base.Named2) n2.getUserObject();

		if (o1 instanceof ViewVolume && o2 instanceof ViewVolume) {

			ViewVolume vol1 = (ViewVolume) o1;
			ViewVolume vol2 = (ViewVolume) o2;

			VolumeProvider p2 = vol2.getProvider();
			VolumeProvider p1 = vol1.getProvider();

			// Order: system-owned volumes by name, then read-only volumes, then the rest by name.
			// Example: with existing [system B, read-only X, plain A], a new plain C sorts after
			// all three and is appended at index 3.
			if (p1.isOwnedBySystem()) {
				// Provider1 is a system volume, p2 is ranked below unless also one
				return p2.isOwnedBySystem() ? collator.compareStrings(vol1.getName(), vol2.getName()) : -1;
			} else if (p1.getVolume().isReadOnly()) {
				// Provider1 is Read-Only, ranked below system volumes only
				return p2.isOwnedBySystem() ? +1 : -1;
			} else {
				// Provider1 is neither eligible for indexing nor read-only, ranked below those
				return p2.isOwnedBySystem() || p2.getVolume().isReadOnly() ? +1 : collator.compareStrings(vol1.getName(), vol2.getName());
			}
		}
		// Folders, and a volume compared with a folder, are ordered by label.
		return collator.compareStrings(o1.getLabel(), o2.getLabel());
	}


	public JTree getTree() {
		return tree;
	}

	public PanelType getCategory() {
		return category;
	}

	@Override
	public Object getRoot() {
		return getRootNode();
	}
}
