/*
 * Pairs MemoryMonitor as the model task with SystemStatusPanel as the view. The metadata cache is
 * kept as an @InjectedField field, and createInjector returns it unchanged.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class MemoryMonitorComponent extends ComponentProvider<MemoryMonitor, SystemStatusPanel> {

    @InjectedField
    private final MediaMetadataCache monitor;

    public MemoryMonitorComponent(MediaMetadataCache monitor) {
        super(MemoryMonitor.class, SystemStatusPanel.class);
        this.monitor = monitor;
    }

    public MediaMetadataCache createInjector() {
        return monitor;
    }
}
