/*
 * Swing panel holding a ModelBinding; getContext returns what that binding builds, calling build
 * on every call.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointRequest;

import javax.swing.JPanel;

public class PresenterPanel<T> extends JPanel {

    protected ModelBinding<T> presenter;

    public PresenterPanel(ModelBinding<T> presenter) {
        this.presenter = presenter;
    }

    public EndpointRequest getContext() {
        return this.presenter.build();
    }
}
