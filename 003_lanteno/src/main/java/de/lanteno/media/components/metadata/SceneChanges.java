/*
 * Holds a list of scene changes and returns the same list it was given.
 */
package de.lanteno.media.components.metadata;

import java.util.List;

public class SceneChanges {

    private List<SceneChange> changes; 
    
    public SceneChanges(List<SceneChange> changes) {
        this.changes = changes;
    }

    public List<SceneChange> getChanges() {
        return changes;
    }

}
