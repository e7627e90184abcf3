/*
 * Holds at most one Preview at a time, listening to it and keeping it registered in a
 * PreviewRegistry while it is attached. attach replaces any current preview, detach removes it,
 * and each change ends with registry.update. When the attached preview reports disposal, the panel
 * disposes itself and then notifies an optional callback.
 */
package de.lanteno.mediatool.browse;

import java.awt.LayoutManager;
import java.util.function.Consumer;

import org.jdesktop.swingx.JXPanel;

import de.lanteno.base.LifecycleService;

public class PreviewPanel extends JXPanel implements LifecycleService, PreviewListener {
    private final PreviewRegistry registry;
    private Preview current;
    private Consumer<PreviewPanel> disposeCallback;

    public PreviewPanel(LayoutManager layoutManager, PreviewRegistry registry) {
        super(layoutManager);
        this.registry = registry;
    }

    protected void attach(Preview preview) {
        // Detaching first removes the previous preview's listener and registration before the new
        // one is added.
        detach();
        current = preview;
        preview.addListener(this);
        registry.register(current);
        registry.update();
    }

    protected void detach() {
        if (current == null) {
            return;
        }
        current.removeListener(this);
        registry.unregister(current);
        current = null;
        // Called after current is cleared, so the update sees the preview already removed.
        registry.update();
    }

    public void setDisposeCallback(Consumer<PreviewPanel> disposeCallback) {
        this.disposeCallback = disposeCallback;
    }

    @Override
    public void dispose() {
        detach();
        notifyDisposed();
    }

    @Override
    public void onPreviewAttached(Preview preview) {

    }

    @Override
    public void onPreviewDisposed(Preview preview) {
        dispose();
    }

    private void notifyDisposed() {
        if (disposeCallback != null) {
            disposeCallback.accept(this);
        }
    }
}
