package de.lanteno.media.components.index;

/**
 * Commands accepted by the index request queue; each constant's own comment gives its effect.
 */
public enum IndexAction {
    /**
     * submit an update for a folder
     * */
    UPDATE_FOLDER,
    /**
     * submit an update for an item
     * */
    UPDATE_ITEM,
    /**
     * flush (commit) all pending changes
     * */
    FLUSH,
    /**
     * cancel all pending indexAction
     * */
    CANCEL,
    /**
     * close indexAction queue, do not submit any more requests
     * */
    TERMINATE,
}
