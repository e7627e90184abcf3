/*
 * Pairs IndexStatusUpdater as the model task with IndexStatusPanel as the view through
 * ComponentProvider. The index control is kept as an @InjectedField field.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.index.IndexControl;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class IndexStatusComponent extends ComponentProvider<IndexStatusUpdater, IndexStatusPanel> {

    @InjectedField
    private final IndexControl mediaSource;

    public IndexStatusComponent(IndexControl mediaSource) {
        super(IndexStatusUpdater.class, IndexStatusPanel.class);
        this.mediaSource = mediaSource;
    }

    /**
     * Returns the index control given to the constructor; nothing is created.
     */
    public IndexControl createInjector() {
        return mediaSource;
    }
}
