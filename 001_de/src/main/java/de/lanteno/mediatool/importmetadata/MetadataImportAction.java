/*
 * Imports descriptive metadata from a document into files of the media index. When triggered, the
 * subclass parses the document in the background, the current selection is turned into a set of
 * files and folders, and a dialog built by the subclass lets the user choose targets and policy.
 * Each chosen file is then matched to parsed metadata by path, merged with its stored metadata
 * under the chosen overwrite policy and saved, and the changed files are reindexed. Failures are
 * logged and shown in error dialogs.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MetadataOptions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.ViewFolder;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetadataImportAction<T> extends BaseAction {

	private final Logger log = LoggerFactory.getLogger(MetadataImportAction.class);

	protected final SwingApplication context;
	/**
	 * Read when the parsed metadata arrives, not when the action fires, so it reflects the
	 * selection at that later moment.
	 */
	protected final SelectionModel<T> selectionSource;
	/**
	 * Used to find folders on removable devices and to reindex files after their metadata is
	 * saved.
	 */
	protected final IndexControl catalog;
	protected final DescriptiveMetadataStore metadataStore;
	/**
	 * May be null; it is handed unchanged to parseMetadata.
	 */
	private final Document importDocument;
    
    @Inject
    public MetadataImportAction(@Nonnull String name, @Nonnull SwingApplication context,
                                @Nonnull SelectionModel<T> selectionSource, @Nonnull IndexControl catalog,
                                @Nonnull DescriptiveMetadataStore metadataStore, @Nullable Document importDocument) {
        super(name);
        this.selectionSource = selectionSource;
        this.context = context;
        this.catalog = catalog;
        this.metadataStore = metadataStore;
        this.importDocument = importDocument;
    }

	/**
	 * Runs through AsyncTasks.runAsync with the constructor's document, which may be null; a
	 * thrown exception ends in the prepare-failed dialog, and an empty list ends in the
	 * no-metadata warning.
	 */
	@Nonnull
	public abstract List<DescriptiveMetaData> parseMetadata(Document importDocument);

	/**
	 * Names the import source in the log: the document's root element. An action whose source is
	 * no document (it was given null) names its own.
	 */
	protected Object describeSource() {
		return importDocument.getRootElement();
	}

	//allows filters against missing metadata fields etc.
    public List<DescriptiveMetaData> filterMetadata(List<DescriptiveMetaData> descData, ImportCallback callback) {
		return descData;
	}

    @Override
	public void actionPerformed(ActionEvent e) {
        // The owner window is taken here so that later dialogs can be parented to it.
        final Window owner = EventWindows.windowOf(e);

        AsyncTasks.runAsync(() -> parseMetadata(importDocument))
            .thenAccept(metadata -> {
                importMetadata(owner, metadata);
            }).exceptionally(ex -> {
                    log.error("Error preparing descriptive metadata for {} import document", describeSource(), ex);
                    JOptionPane.showMessageDialog(owner, Resources.formatText("ImportMetadataAction.ErrorDialog.PrepareImportFailed.Message", ex.getLocalizedMessage()),
                            Resources.getText("ImportMetadataAction.ErrorDialog.PrepareImportFailed.Title"), JOptionPane.ERROR_MESSAGE);
                    return null;
            });
	}

	private void importMetadata(Window owner, List<DescriptiveMetaData> descData) {
		// Null or empty results stop here with a warning, before the selection is read or a dialog
		// is built.
		if (descData == null || descData.isEmpty()) {
			JOptionPane.showMessageDialog(null,
                    Resources.getText("ImportMetadataAction.WarningDialog.NoMetadataFound.Message"),
                    Resources.getText("ImportMetadataAction.WarningDialog.NoMetadataFound.Title"),
                    JOptionPane.WARNING_MESSAGE);
			log.warn("No descriptive metadata deserialized for {} import document", describeSource());
			return;
		}

        // A set, so equal nodes reached through different selection entries are offered once.
        Set<FsNode> selectedItems = Sets.newHashSet();
        // Entries are mapped by kind; folders and volumes count only when a matching folder is
        // found for them, and entries of any other kind are logged and skipped.
        for (Object obj : selectionSource.selection()) {
            if (obj instanceof ViewItem) {
                ViewItem item = (ViewItem) obj;
                selectedItems.add(item.getDetails());
            } else if (obj instanceof RegularFile) {
                selectedItems.add((RegularFile) obj);
            } else if (obj instanceof ViewFolder) {
                //check if it is a removable folder
                Folder folder = resolveRemovableFolder((ViewFolder) obj);
                if (folder != null) {
                    selectedItems.add(folder);
                }
            } else if (obj instanceof ViewVolume) {
                //check if removable volume
                Folder folder = resolveItemFolder((ViewVolume) obj);
                if (folder != null) {
                    selectedItems.add(folder);
                }
            } else if (obj instanceof TreePath) {
                // A tree path is unwrapped to the user object of its last DefaultMutableTreeNode
                // and then handled like a direct volume or folder entry.
                Object pathItem = ((DefaultMutableTreeNode) ((TreePath) obj).getLastPathComponent()).getUserObject();
                if (pathItem instanceof ViewVolume) {
                    Folder folder = resolveItemFolder((ViewVolume) pathItem);
                    if (folder != null) {
                        selectedItems.add(folder);
                    }
                } else if (pathItem instanceof ViewFolder) {
                    //make sure we have a removable folder
                    Folder folder = resolveRemovableFolder((ViewFolder) pathItem);
                    if (folder != null) {
                        selectedItems.add(folder);
                    }
                } else {
                    log.warn("cannot handle tree path userObject {} of type {}", pathItem, pathItem.getClass());
                }
            } else {
                log.warn("cannot handle selection entry {} of type {}", obj, obj.getClass());
            }
        }

		// The selected nodes become the dialog's options and the parsed metadata its items.
		ImportMetadataDialog d = (ImportMetadataDialog) createJobBuilder()
                .setActionContext(context)
                .setOwner(owner)
                .setOptions(selectedItems)
                .setItems(descData)
                .create();

		ImportContext importContext = (ImportContext) d.showForResult();

		// A null result means the dialog produced no import context, so nothing is written.
		if (importContext == null) {
			return;
		}

        applyMetadata(owner, filterMetadata(descData, importContext.getListener()), importContext);
	}

    //find the corresponding folder on the removable device
    private Folder resolveRemovableFolder(ViewFolder viewFolder) {
        return findRemovableDeviceResource(viewFolder.getInfo());
    }

    //find corresponding folder for the volume on the removable device.
    private Folder resolveItemFolder(ViewVolume viewVolume) {
        VolumeProvider provider = viewVolume.getProvider();
        // Volumes not owned by the system are looked up by their root on removable devices;
        // system-owned ones use the root of their system mount point, or null if they have none.
        if (!provider.isOwnedBySystem()) {
            return findRemovableDeviceResource(provider.getVolume().getRoot());
        }

        MountPoint sysFs = provider.getSystemRoot();
        if (sysFs != null) {
            return sysFs.getLocation().getRoot();
        }

        return null;
    }

    /**
     * Looks up index entries for the folder's file and keeps the first whose volume is in the
     * removable-devices group, cast to Folder. No match and any lookup exception both yield null,
     * which callers treat as nothing to add.
     */
    private Folder findRemovableDeviceResource(Folder folder) {
        try {
            Optional<? extends FsNode> resource = catalog.findMetadataByFile(FileUtils.fromResource(folder))
                    .stream().filter(y -> catalog.getVolume(y.getFileSystem()).getGroup().equals(VolumeKind.REMOVABLE_DEVICES))
                    .findFirst();

            if (resource.isPresent()) {
                return (Folder) resource.get();
            } else {
                log.warn("Could not find resource on removable devices for folder {}", LogFormatter.describe(folder));
            }
        } catch (Exception ex) {
            log.warn("Error obtaining resource {} from volume provider service for offloading action.", LogFormatter.describe(folder), ex);
        }

        return null;
    }

	/**
	 * Writes the merged metadata in the background, then reindexes the files that changed. The
	 * background task fills unmatchedResources and the continuation reads it; it holds only files
	 * whose write threw IOException.
	 */
	private void applyMetadata(Window owner, List<DescriptiveMetaData> descData, final ImportContext context) {

		final List<FsNode> unmatchedResources = Lists.newArrayList();

        AsyncTasks.runAsync(() -> {
                    MetadataOptions options = context.getSource();
                    ImportOverwritePolicy mode = context.getOverwritePolicy();

                    final List<RegularFile> updatedResources = Lists.newArrayList();

                    // Each item pairs a path with a resource; a path without a resource is only
                    // logged at debug level.
                    context.getItems().forEach((path, resource) -> {
                        if (resource != null) {
                            try {
                                //apply metadata if we find any
                                Optional<DescriptiveMetaData> meta = descData.stream().filter(dmd -> {
                                    try {
                                        return Paths.get(dmd.getContextInfo().getUrl().toURI()).equals(path);
                                    } catch (URISyntaxException e) {
                                        MetadataImportAction.this.log.warn("Unable to create URI for item from context info url.", e);
                                        return false;
                                    }
                                }).findFirst();

                                // A file with no matching entry passes null here, so it returns
                                // false and is neither updated nor reported.
                                if (mergeMetadata(resource, meta.orElse(null), options, mode)) {
                                    updatedResources.add(resource);
                                }
                            } catch (IOException e) {
                                MetadataImportAction.this.log.error("Could not write descriptive metadata for item {}. ",
                                        LogFormatter.describe(resource), e);
                                unmatchedResources.add(resource);
                            }
                        } else {
                            MetadataImportAction.this.log.debug("Path {} does not match any item, ignoring metadata.", LogFormatter.describe(path));
                        }
                    });

                    return updatedResources;
        }).thenAccept(updatedResources -> {
                try {
                    // A reindex failure is only logged; the write-failure dialog below is still
                    // shown.
                    catalog.reindexItems(updatedResources);
                } catch (Exception e) {
                    log.error("Error publishing descriptive metadata item changes.", e);
                }

                if (!unmatchedResources.isEmpty()) {
                    JOptionPane.showMessageDialog(owner,
                            Resources.formatText("ImportMetadataAction.ErrorDialog.NoMetadataWritten.Message",
                                    Joiner.on("\n").join(unmatchedResources)),
                            Resources.getText("ImportMetadataAction.ErrorDialog.NoMetadataWritten.Title"),
                            JOptionPane.ERROR_MESSAGE);
                }
        }).exceptionally(ex -> {
            log.error("Error relinking descriptive metadata.", ex);
            JOptionPane.showMessageDialog(owner, Resources.formatText("ImportMetadataAction.ErrorDialog.RelinkFailed.Message", ex.getLocalizedMessage()),
                    Resources.getText("ImportMetadataAction.ErrorDialog.RelinkFailed.Title"), JOptionPane.ERROR_MESSAGE);
            return null;
        });
	}

	/**
	 * Builds new metadata for one file from the import entry and the stored metadata according to
	 * the policy, saves it when one was built and returns whether it saved; an IOException from
	 * the load or the save propagates to applyMetadata.
	 */
	private boolean mergeMetadata(RegularFile resource, DescriptiveMetaData more, MetadataOptions options, ImportOverwritePolicy mode) throws IOException {
		if (more == null) {
			return false;
		}

		DescriptiveMetaData merged = null;

		DescriptiveMetaData existing = metadataStore.loadMetadataForContext(resource);

		switch (mode) {
            // The import is merged into a fresh object first and the stored data second, with
            // options.withFlags(true, true); the result is always saved.
            case ALWAYS_OVERWRITE: {
                merged = new DescriptiveMetaData();
                merged.merge(more, options);
                merged.merge(existing, options.withFlags(true, true));
                break;
            }
            case OVERWRITE_IF_OLDER: {
                // Writes when the import has no date, nothing exists yet, the existing data has
                // no date, or the import is strictly newer. Equal dates write nothing.
                if (more.getLastModified() == null || existing.isEmpty() || existing.getLastModified() == null
                        || more.getLastModified().after(existing.getLastModified())) {
                    merged = new DescriptiveMetaData();
                    merged.merge(more, options);
                    merged.merge(existing, options.withFlags(true, true));
                }

                break;
            }
            case MERGE: {
                // Starts from a copy of the stored data and merges the import into it with the
                // chosen options; the result is always saved.
                merged = new DescriptiveMetaData(existing);
                merged.merge(more, options);
                break;
            }
            case DO_NOT_OVERWRITE: {
                // Only files with no stored metadata receive the import; any stored data leaves
                // merged null and the file untouched.
                if (existing.isEmpty()) {
                    merged = new DescriptiveMetaData(existing);
                    merged.merge(more, options);
                }

                break;
            }
            default:
                // This exception is not an IOException, so applyMetadata's catch does not list it
                // as a write failure.
                throw new IllegalStateException(mode + " is not a valid merge policy.");
		}

		if (merged != null) {
			metadataStore.saveMetadataForContext(resource, merged);
			return true;
		}

		return false;
	}
	
	/**
	 * What this builder creates is cast to ImportMetadataDialog in importMetadata, and the
	 * dialog's result to ImportContext.
	 */
	public abstract ImportActionBuilder createJobBuilder();
}
