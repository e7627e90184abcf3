/*
 * Keeps a BrowseModel's entries in step with index events from the model's own library, editing
 * its entries list in place and firing removal and change notices by index. Events from any other
 * volume provider are dropped at once. Added items go through toItems and addItems, and removed or
 * modified items are located by volume id and location via findIndex. Removing the root folder
 * falls back to a full refresh.
 */
package de.lanteno.mediatool.filter;

import java.util.Iterator;
import java.util.List;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.base.Pair;
import de.lanteno.swing2.AbstractEventHandler;

/**
 * Handles index events for the items of a {@link BrowseModel}: adds new
 * items, removes deleted ones and refreshes modified ones.
 */
class CreateOrEditSubclipAction extends AbstractEventHandler<IndexEvent> {

    final BrowseModel model;

    CreateOrEditSubclipAction(BrowseModel model) {
        super();
        this.model = model;
    }

    @Override
    public void handle(IndexEvent e) {

        final VolumeProvider source = e.getProvider();
        if (!source.equals(model.getLibrary())) {
            return;
        }

        if (e.getType() == IndexEventType.ITEMS_ADDED) {
        	model.logger.debug("Processing {}", e);
            model.addItems(model.toItems(e.getAddedItems()));
            model.logger.debug("Model size now {}", model.size3());
            model.logger.debug("Model data now {}", model.entries);
        }
        else if (e.getType() == IndexEventType.ITEMS_REMOVED) {
        	model.logger.debug("Processing {}", e);
        	for(MediaItem item : e.getRemovedItems()) {
        		// findIndex returns -1 for items the model never held, and those are skipped. Each
        		// single removal is announced right away, so later indices refer to the shortened
        		// list.
        		int index = model.findIndex(source.getId(), item.getLocation());
        		if (index != -1) { // otherwise item don't exist in model...
        			ViewItem removed = model.entries.remove(index);
                    model.logger.debug("Removed {} at index {}", removed, index);
        			model.fireItemsRemoved(index, index);
        		}
        	}
            model.logger.debug("Model size now {}", model.size3());
            model.logger.debug("Model data now {}", model.entries);
        }
        else if (e.getType() == IndexEventType.FOLDERS_REMOVED) {
        	model.logger.debug("Processing {}", e);
        	for(FsPath path : e.getRemovedFolders()) {
            	FsPath root = FsPath.of("/");
            	// refresh reloads everything, so the break skips the remaining folders of this
            	// event.
            	if (root.equals(path)) { // removing the root folder reloads the whole model
            		model.refresh();
            		break;
            	}

            	// Removes every item inside the folder or below it and reports each contiguous run
            	// once. ix counts removed items without shrinking, so a run's range is given in
            	// positions as they were before that run was removed; after the run, ix is reset
            	// from the item's actual index. Example: entries a, b, c with a and b inside the
            	// folder give firstIx 0 and lastIx 1, then fireItemsRemoved(0, 1) when c is
            	// reached, and ix becomes 1.
            	int firstIx = -1, lastIx = -1, ix = 0;
            	List<ViewItem> listData = model.entries;
            	for(Iterator<ViewItem> it = listData.iterator(); it.hasNext(); ) {
            		ViewItem test = it.next();
            		if (path.isAncestorOf(test.getPath()) || path.equals(test.getPath().getParent())) {
                		it.remove();
                		if (firstIx == -1) {
                			firstIx = ix;
                		}
                		lastIx = ix;
                		ix++;
            		}
            		else {
                		if (firstIx != -1) {
                    		model.fireItemsRemoved(firstIx, lastIx);
                    		ix = listData.indexOf(test); // because remove changes index.
            			}
                		firstIx = -1;
                		ix++;
            		}
            	}
        		// A run that reaches the end of the list has no following item to trigger its
        		// notice, so it is fired here.
        		if (firstIx != -1) {
            		model.fireItemsRemoved(firstIx, lastIx);
        		}
        		model.logger.debug("Model size now {}", model.size3());
        		model.logger.debug("Model data now {}", model.entries);
        	}

        }
        else if (e.getType() == IndexEventType.ITEMS_MODIFIED) {
        	model.logger.debug("Processing {}", e);
        	for(Pair<MediaItem, MediaItem> p : e.getModifiedItems()) {
        		MediaItem newItem = p.second;
        		// find the item by volume and path of its previous state, then update it in place
        		int index = model.findIndex(source.getId(), p.first.getLocation());
        		if (index == -1) continue; // was not present, ignore this event

        		// The existing ViewItem keeps its row and only gets the new MediaItem, so one
        		// changed-row notice is enough.
        		ViewItem oldItem = model.getItem(index);
        		oldItem.setMediaItem(newItem);
        		model.fireItemsChanged(index);
        	}
        }
    }



}
