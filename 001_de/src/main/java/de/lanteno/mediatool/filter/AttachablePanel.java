/*
 * Links a Swing panel to one ListenableFilter at a time. Attaching registers the panel as the
 * filter's listener, adds the filter as a predicate on the host MediaFilter and refreshes the
 * host. Detaching undoes those steps. When the filter reports it was detached, the panel disposes
 * itself, which detaches and then passes the panel to the optional dispose callback.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Disposable;

import java.awt.LayoutManager;
import java.util.function.Consumer;

import org.jdesktop.swingx.JXPanel;

public class AttachablePanel extends JXPanel implements Disposable, FilterChangeListener {

    private final MediaFilter host;
    private ListenableFilter attached;
    private Consumer<AttachablePanel> disposeCallback;

    public AttachablePanel(LayoutManager layout, MediaFilter filter) {
        super(layout);
        this.host = filter;
    }

    public void attach(ListenableFilter newAttached) {
        // Drops any previous filter first, so the host never holds two predicates from this panel.
        detach();
        this.attached = newAttached;
        newAttached.addListener(this);
        host.addPredicate(newAttached);
        host.refresh();
    }

    public void detach() {
        // Returns early when nothing is attached, so detach is harmless when called twice or from
        // dispose without an attach.
        if (attached == null) {
            return;
        }
        attached.removeListener(this);
        host.removePredicate(attached);
        attached = null;
        host.refresh();
    }

    public void setDisposeCallback(Consumer<AttachablePanel> cb) {
        this.disposeCallback = cb;
    }

    @Override
    public void dispose() {
        detach();
        // The callback runs on every dispose call, even when no filter was attached.
        notifyDisposed();
    }

    @Override
    public void onAttached(ListenableFilter filter) {}

    @Override
    public void onDetached(ListenableFilter filter) {
        // A filter that reports its detachment disposes the whole panel, which also removes it
        // from the host and runs the callback.
        AttachablePanel.this.dispose();
    }

    private void notifyDisposed() {
        if (disposeCallback != null) {
            disposeCallback.accept(this);
        }
    }
}
