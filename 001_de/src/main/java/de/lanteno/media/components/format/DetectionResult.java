package de.lanteno.media.components.format;

import java.util.Set;

/**
 * Result container holding detected media handlers together with a set of names.
 * 
 */
public class DetectionResult {

    private final Set<MediaHandler> handlers;
    private final Set<String> names;

    /**
     * Both sets are stored as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public DetectionResult(Set<MediaHandler> handlers, Set<String> names) {
        this.handlers = handlers;
        this.names = names;
    }
    
    public Set<MediaHandler> getHandlers() {
        return handlers;
    }
    
    public Set<String> getNames() {
        return names;
    }
}
